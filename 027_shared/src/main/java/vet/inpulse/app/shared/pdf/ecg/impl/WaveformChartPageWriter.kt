package vet.inpulse.app.shared.pdf.ecg.impl

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

// Writes the waveform chart page PDF for the given page data into the supplied sink.
internal class WaveformChartPageWriter(
    private val pdfBuilder: EcgReportPdfBuilder,
    private val data: WaveformChartPage
) : suspend (Sink) -> ReportPdfBuilderResult {

    /**
     * Being a suspend function type lets a caller hold this writer as a plain (Sink) ->
     * ReportPdfBuilderResult and choose the sink when the page is written.
     */
    override suspend fun invoke(sink: Sink): ReportPdfBuilderResult {
        // The result is returned unchanged, and the sink is left open for the caller.
        return pdfBuilder.generateWaveformChartPagePdf(
            data,
            sink
        )
    }
}
