/*
 * Renders the miniholter waveform chart through the service's pdfBuilder into a fresh in-memory
 * buffer, then returns the service's updatePdfStateWithResult over the incoming state, reportId,
 * result and buffer.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import okio.Buffer

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

private class AddMiniHolterPageAndBuildPdfAction(
    private val service: EcgReportPdfServiceImpl,
    private val waveformChart: WaveformChartPage,
    private val reportId: Uuid,
) : suspend (EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf {
    override suspend fun invoke(state: EcgReportState.PageAsPdf): EcgReportState.PageAsPdf {
        service.logger.d { "Building miniholter waveform chart page" }
        val buffer = Buffer()
        // This uses the same waveform-chart generator as the parallel page action; only the chart
        // passed in and the log message differ.
        val result = service.pdfBuilder.generateWaveformChartPagePdf(waveformChart, buffer)
        return service.updatePdfStateWithResult(
            state,
            reportId,
            result,
            buffer,
        )
    }
}
