/*
 * Works as a flow collector: each emitted list of report page view states, null included, is
 * turned into a report PDF state by the owner's report PDF service.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

internal class EcgReportPdfStateCollector(
    private val owner: EcgAnalysisServiceImpl,
) : FlowCollector<List<EcgReportPageViewState>?> {

    override suspend fun emit(value: List<EcgReportPageViewState>?) {
        val reportPdfState = owner.reportPdfService
            .getEcgReportPdfStateFromEcgReportPages(value)

        // The new state overwrites the previous one instead of being merged with it.
        owner.ecgReportPdfState.update { reportPdfState }
    }
}
