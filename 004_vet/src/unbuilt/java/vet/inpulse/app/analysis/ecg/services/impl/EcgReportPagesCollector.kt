/*
 * Merges each batch of rendered report page states into the service's page-state flow and keeps
 * that list sorted.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

internal class EcgReportPagesCollector(
    private val service: EcgAnalysisServiceImpl
) : FlowCollector<List<EcgReportState.PageAsImage>> {
    override suspend fun emit(newStates: List<EcgReportState.PageAsImage>) {
        // The update lambda is retried if the state changes concurrently, so the merge and sort
        // must stay free of side effects.
        service.ecgReportPageStates.update { pages ->
            /*
             * The page states are merged with the new ones and kept sorted
             */
            pages
                .let { service.updateWithNewStates(it, newStates) }
                .sortedWith(PageStateComparator)
        }
    }
}
