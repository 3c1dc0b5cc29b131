/*
 * Converts each emitted record query into a list of record models, keeping row order, and pushes
 * the whole list downstream once per query emission.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordsFromPatientMapCollector(
    private val downstream: FlowCollector<List<RecordItem>>,
    private val impl: ApplicationDBConnectorImpl,
) : FlowCollector<Query<RecordEntityItem>> {
    /**
     * An empty result still emits an empty list, so the downstream is notified even when no rows
     * match.
     */
    override suspend fun emit(
        value: Query<RecordEntityItem>
    ) = value.executeAsList().map {
        it.toModel(impl.r)
    }.let { downstream.emit(it) }
}
