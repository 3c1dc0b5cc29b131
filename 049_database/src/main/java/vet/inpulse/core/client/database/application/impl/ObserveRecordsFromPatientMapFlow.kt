/*
 * Exposes a record-query flow as a flow of record lists. Collecting it subscribes upstream through
 * ObserveRecordsFromPatientMapCollector, which runs each query and converts its rows.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordsFromPatientMapFlow(
    private val upstream: Flow<Query<RecordEntityItem>>,
    private val impl: ApplicationDBConnectorImpl
) : Flow<List<RecordItem>> {
    /**
     * Suspends until the upstream flow completes or is cancelled.
     */
    override suspend fun collect(
        collector: FlowCollector<List<RecordItem>>
    ) = upstream.collect(
        collector = ObserveRecordsFromPatientMapCollector(
            downstream = collector,
            impl = impl
        )
    )
}
