/*
 * Merges a stream of report page view states into the shared list passed in. A cover page replaces
 * every earlier cover page. Any other page is appended if its key is new; otherwise it replaces
 * all entries with that key and moves to the end of the list.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

private class PageCollector(
    private val pages: MutableList<EcgReportPageViewState>
) : FlowCollector<EcgReportPageViewState> {
    override suspend fun emit(newPage: EcgReportPageViewState) {
        if (newPage !is EcgReportPageViewState.CoverPage) {
            // An already known page keeps its data and only takes over the new status
            val oldPage = pages.firstOrNull { it.key == newPage.key }
            if (oldPage == null) {
                pages.add(newPage)
            } else {
                pages.removeAll { it.key == newPage.key }
                pages.add(oldPage.withStatus(newPage.status))
            }
            return
        }

        // Removing before adding keeps at most one cover page in the list.
        pages.removeAll { it is EcgReportPageViewState.CoverPage }
        pages.add(newPage)
    }
}
