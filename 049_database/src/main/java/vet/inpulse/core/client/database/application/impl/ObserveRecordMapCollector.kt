/*
 * Maps each query pushed from upstream to a single record model, or to null, and hands it to the
 * downstream collector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordMapCollector(
    private val downstream: FlowCollector<RecordItem?>,
    private val impl: ApplicationDBConnectorImpl
) : FlowCollector<Query<RecordEntityItem>> {
    /**
     * The query runs again on every emission. No row sends null downstream, and more than one row
     * makes executeAsOneOrNull throw.
     */
    override suspend fun emit(
        value: Query<RecordEntityItem>
    ) = value.executeAsOneOrNull().run {
        this?.toModel(impl.r)
    }.let { downstream.emit(it) }
}
