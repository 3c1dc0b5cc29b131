/*
 * Renders hrvPage through the service's pdfBuilder into an in-memory buffer, then passes the
 * incoming state, reportId, render result and buffer to the service's updatePdfStateWithResult and
 * returns what it yields.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import okio.Buffer

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage

private class AddHrvPageAndBuildPdfAction(
    private val service: EcgReportPdfServiceImpl,
    private val hrvPage: HrvPage,
    private val reportId: Uuid,
) : suspend (EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf {
    override suspend fun invoke(state: EcgReportState.PageAsPdf): EcgReportState.PageAsPdf {
        service.logger.d { "Building hrv chart page" }
        // A new buffer for each call keeps bytes written for earlier pages out of this one.
        val buffer = Buffer()
        val result = service.pdfBuilder.generateHrvPagePdf(hrvPage, buffer)
        return service.updatePdfStateWithResult(state, reportId, result, buffer)
    }
}
