/*
 * For each emitted filter set, forwards its query text to the wrapped String collector.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.FlowCollector

class QueryFilterCollector<T>(
    private val collector: FlowCollector<String>
) : FlowCollector<Set<TelemedicineReportDetailFilter>> {

    override suspend fun emit(value: Set<TelemedicineReportDetailFilter>) {
        // Only the first Query filter counts, and a set with none yields an empty string.
        val query = value.filterIsInstance<TelemedicineReportDetailFilter.Query>().firstOrNull()?.query ?: ""

        collector.emit(query)
    }

}
