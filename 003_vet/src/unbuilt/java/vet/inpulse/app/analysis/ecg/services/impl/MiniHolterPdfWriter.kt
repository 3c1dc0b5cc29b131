/*
 * Wraps a waveform chart page as a suspend function from Sink to builder result. Calling it writes
 * the chart through the service's pdf builder into the given sink, in the same writer form that
 * HrvPdfWriter takes.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

private class MiniHolterPdfWriter(
    private val service: EcgReportPdfServiceImpl,
    private val waveformChart: WaveformChartPage
) : suspend (Sink) -> EcgReportPdfBuilderResult {
    override suspend fun invoke(
        p1: Sink,
    ): EcgReportPdfBuilderResult {
        return service.pdfBuilder.generateWaveformChartPagePdf(
            waveformChart,
            p1
        )
    }
}
