package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

/**
 * Collects the page images whose status is generated or failed into [pages]; pages in any other state are skipped.
 */
private class GeneratedPagesCollector(
    private val pages: MutableList<EcgReportState.PageAsImage>,
) : FlowCollector<List<EcgReportState.PageAsImage>> {
    /**
     * Appends on every emission without clearing, so a page reported in several emissions is added
     * more than once.
     */
    override suspend fun emit(newState: List<EcgReportState.PageAsImage>) {
        // Error pages are kept alongside generated ones so failures still reach the result list.
        newState.forEach { pageResult ->
            when (pageResult.status) {
                is EcgReportState.Status.Error,
                is EcgReportState.Status.Generated,
                    -> pages.add(pageResult)

                else -> Unit
            }
        }
    }
}
