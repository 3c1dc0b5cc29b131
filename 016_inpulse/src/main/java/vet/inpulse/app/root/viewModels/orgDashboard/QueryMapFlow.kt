/*
 * Cold flow that turns each filter set from the source into its query string through
 * QueryMapCollector, collecting the source anew per collector.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    internal class QueryMapFlow(
        private val source: Flow<Set<OrganizationReportDetailFilter>>,
    ) : Flow<String> {

        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect(QueryMapCollector(collector))
        }
    }
