/*
 * Runs each upstream value as a SQLDelight establishment query and sends the converted model list
 * downstream.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Establishment

class EstablishmentsMapCollector<T>(
    private val collector: FlowCollector<List<Establishment>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the Query type is checked at runtime, so any other value fails here.
        val query = value as Query<EstablishmentEntity>
        // The query runs again on every emission, and no rows emit an empty list.
        collector.emit(query.executeAsList().map(EstablishmentEntity::toModel))
    }
}
