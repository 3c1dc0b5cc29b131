/*
 * Wraps a flow of record queries so that collecting it yields one mapped record, or null, for each
 * query the upstream emits.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordMapFlow(
    private val upstream: Flow<Query<RecordEntityItem>>,
    private val impl: ApplicationDBConnectorImpl
) : Flow<RecordItem?> {
    /**
     * Nothing runs until collect is called, and each call starts a fresh upstream collection with
     * its own collector.
     */
    override suspend fun collect(
        collector: FlowCollector<RecordItem?>
    ) = upstream.collect(
        collector = ObserveRecordMapCollector(
            downstream = collector,
            impl = impl
        )
    )
}
