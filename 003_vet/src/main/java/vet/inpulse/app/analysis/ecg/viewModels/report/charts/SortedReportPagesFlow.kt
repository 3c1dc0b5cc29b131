package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

// Re-emits every list of pages from the source, sorted by page number.
internal class SortedReportPagesFlow(
    private val source: Flow<List<EcgReportPageViewState>>,
) : Flow<List<EcgReportPageViewState>> by flow({
    /**
     * The sort runs once per upstream emission, so every list reaching collectors is ordered by
     * page number whatever order the source produced. sortedBy returns a new list and is stable,
     * so pages with equal numbers keep their source order.
     */
    source.collect { pages ->
        emit(pages.sortedBy { it.page })
    }
})
