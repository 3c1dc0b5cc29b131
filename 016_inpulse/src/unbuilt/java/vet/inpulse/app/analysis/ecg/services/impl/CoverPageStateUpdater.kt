/*
 * Wraps the service's page-state update so a single cover page PDF state can be passed in as a
 * callable.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

private class CoverPageStateUpdater(
    private val service: EcgAnalysisServiceImpl,
) {
    suspend operator fun invoke(state: EcgReportPagePdfState) {
        service.updateEcgReportPdfPageStatesWithNewState(state)
    }
}
