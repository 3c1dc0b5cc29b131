/*
 * Collector adapter that reduces each emitted filter set to its query text and hands that string
 * to the wrapped collector.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector

    internal class QueryMapCollector(
        private val collector: FlowCollector<String>,
    ) : FlowCollector<Set<OrganizationReportDetailFilter>> {

        override suspend fun emit(value: Set<OrganizationReportDetailFilter>) {
            val query =
                value.filterIsInstance<OrganizationReportDetailFilter.Query>().firstOrNull()

            // A missing query filter becomes an empty string, so downstream never sees null.
            collector.emit(query?.query ?: "")
        }
    }
