/*
 * Cold flow that turns each filter set from the source into its month-year filter, or null, by
 * collecting the source through MonthYearMapCollector.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class MonthYearMapFlow(
        private val source: Flow<Set<OrganizationReportDetailFilter>>,
    ) : Flow<OrganizationReportDetailFilter.MonthYear?> {

        override suspend fun collect(collector: FlowCollector<OrganizationReportDetailFilter.MonthYear?>) {
            // The source is collected only when this flow is collected, once per collector.
            source.collect(MonthYearMapCollector(collector))
        }
    }
