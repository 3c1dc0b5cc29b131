package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each set of filters to the text of its first query filter, or an empty string.
 */
class QueryFilterFlow(
    private val source: Flow<Set<TelemedicineReportDetailFilter>>
) : Flow<String> {

    /**
     * Each collection starts a fresh collection of the source, so this flow is cold and adds no
     * buffering or caching of its own.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(
            QueryFilterCollector<String>(collector)
        )
    }

}
