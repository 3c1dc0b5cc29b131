/*
 * Runs each establishment query it receives on the collecting coroutine and sends the rows,
 * converted by toModel, downstream as one list.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Establishment

class ApplicationDBConnectorImplObserveEstablishmentsLambda8InlinedMap1Collector<T>(
    private val downstream: FlowCollector<List<Establishment>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // There is one downstream list per upstream query, and an empty result still emits an
        // empty list.
        downstream.emit(
            (value as Query<EstablishmentEntity>).executeAsList().map { it.toModel() }
        )
    }
}
