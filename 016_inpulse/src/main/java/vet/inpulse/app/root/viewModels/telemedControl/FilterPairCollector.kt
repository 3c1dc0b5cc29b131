/*
 * Maps each emitted filter set to a pair of optional month-year and type filters and forwards that
 * pair to the wrapped collector.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.FlowCollector

internal class FilterPairCollector<C>(
    private val collector: C,
) : FlowCollector<Set<*>> where C : FlowCollector<Pair<TelemedicineReportFilter.MonthYear?, TelemedicineReportFilter.Type?>> {
    override suspend fun emit(value: Set<*>) {
        // Only the first match of each kind counts, and any extra ones are ignored.
        val dateFilter = value.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull()
        val typeFilter = value.filterIsInstance<TelemedicineReportFilter.Type>().firstOrNull()

        collector.emit(dateFilter to typeFilter)
    }
}
