/*
 * Binds a suspending build step to a fixed starting PDF page state, giving a no-argument suspend
 * function.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

private class PdfPagesState(
    private val build: suspend (EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf,
    private val initialPdfState: EcgReportState.PageAsPdf,
) : suspend () -> EcgReportState.PageAsPdf {
    /**
     * Each call starts again from the same initialPdfState.
     */
    override suspend fun invoke(): EcgReportState.PageAsPdf = build(initialPdfState)
}
