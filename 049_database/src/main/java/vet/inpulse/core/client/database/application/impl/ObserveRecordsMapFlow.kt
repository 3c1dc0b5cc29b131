/*
 * Adapts a flow of record queries into a flow of record lists, passing each emission to
 * ObserveRecordsMapCollector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordsMapFlow(
    private val upstream: Flow<Query<RecordEntityItem>>,
    private val impl: ApplicationDBConnectorImpl
) : Flow<List<RecordItem>> {
    /**
     * Each collect call wraps the given collector, so exceptions from the query or from the
     * downstream emit propagate out of this call.
     */
    override suspend fun collect(
        collector: FlowCollector<List<RecordItem>>
    ) = upstream.collect(
        collector = ObserveRecordsMapCollector(
            downstream = collector,
            impl = impl
        )
    )
}
