/*
 * Collector adapter that pulls the month-year filter out of each emitted filter set and forwards
 * only that value to the wrapped downstream collector.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector

    internal class MonthYearMapCollector(
        private val collector: FlowCollector<OrganizationReportDetailFilter.MonthYear?>,
    ) : FlowCollector<Set<OrganizationReportDetailFilter>> {

        override suspend fun emit(value: Set<OrganizationReportDetailFilter>) {
            // With several month-year entries, the first in the set's iteration order wins.
            val dateFilter =
                value.filterIsInstance<OrganizationReportDetailFilter.MonthYear>()
                    .firstOrNull()

            // Null is sent when none is present, so every source emission reaches downstream.
            collector.emit(dateFilter)
        }
    }
