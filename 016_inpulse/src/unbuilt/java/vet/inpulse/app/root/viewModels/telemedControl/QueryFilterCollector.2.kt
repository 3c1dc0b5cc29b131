/*
 * Emits the text of the first Query filter in each filter set downstream.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.FlowCollector

internal class QueryFilterCollector<C>(
    private val collector: C,
) : FlowCollector<Set<*>> where C : FlowCollector<String> {
    override suspend fun emit(value: Set<*>) {
        // When the set holds no Query filter, an empty string is still emitted rather than the
        // emission being skipped.
        val query = value
            .filterIsInstance<TelemedicineReportFilter.Query>()
            .firstOrNull()
            ?.query
            ?: ""
        collector.emit(query)
    }
}
