/*
 * Wraps a report page update as a suspending callback that passes each page to the service's
 * updateEcgReportPagesWithNewValue.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

private class GenerateCoverPageUpdate(
    private val service: EcgAnalysisServiceImpl,
) : suspend (EcgReportPageViewState) -> Unit {
    override suspend fun invoke(page: EcgReportPageViewState) {
        service.updateEcgReportPagesWithNewValue(page)
    }

}
