/*
 * Renders the parallel waveform chart into a new in-memory buffer with the service's pdfBuilder,
 * and turns the incoming PDF state into the next one through updatePdfStateWithResult.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import okio.Buffer

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

private class AddParallelPageAndBuildPdfAction(
    private val service: EcgReportPdfServiceImpl,
    private val waveformChart: WaveformChartPage,
    private val reportId: Uuid,
) : suspend (EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf {
    override suspend fun invoke(state: EcgReportState.PageAsPdf): EcgReportState.PageAsPdf {
        service.logger.d { "Building parallel waveform chart page" }
        val buffer = Buffer()
        val result = service.pdfBuilder.generateWaveformChartPagePdf(waveformChart, buffer)
        // The render result goes in alongside the buffer holding its output, so both reach the
        // service together for this reportId.
        return service.updatePdfStateWithResult(state, reportId, result, buffer)
    }
}
