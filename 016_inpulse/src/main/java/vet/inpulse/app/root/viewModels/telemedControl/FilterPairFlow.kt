/*
 * Wraps an upstream flow of filter sets so that collectors receive month-year/type pairs instead;
 * nothing runs until collect is called.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilterPairFlow<F : Flow<Set<*>>>(
    private val upstream: F,
) : Flow<Pair<TelemedicineReportFilter.MonthYear?, TelemedicineReportFilter.Type?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<TelemedicineReportFilter.MonthYear?, TelemedicineReportFilter.Type?>>,
    ) {
        // Each call collects the upstream anew through a fresh pair-extracting collector.
        upstream.collect(
            FilterPairCollector(collector),
        )
    }
}
