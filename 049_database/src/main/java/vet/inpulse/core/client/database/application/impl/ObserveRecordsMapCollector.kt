/*
 * Runs each emitted query as a list and converts every row to a record model, as the patient
 * variant does. It also hands impl.logger a message built from each raw row before conversion.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.RecordItem

class ObserveRecordsMapCollector(
    private val downstream: FlowCollector<List<RecordItem>>,
    private val impl: ApplicationDBConnectorImpl,
) : FlowCollector<Query<RecordEntityItem>> {
    /**
     * The list is emitted once per upstream query, even when it is empty.
     */
    override suspend fun emit(
        value: Query<RecordEntityItem>
    ) = value.executeAsList().map {
        impl.logger.d { "record item: $it" }
        it.toModel(impl.r)
    }.let { downstream.emit(it) }
}
