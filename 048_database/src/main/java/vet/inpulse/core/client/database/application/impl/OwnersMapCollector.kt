/*
 * Executes each emitted owner query and passes its rows downstream, in query order, as Owner
 * models.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Owner

class OwnersMapCollector<T>(
    private val collector: FlowCollector<List<Owner>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null or non-Query value throws here, even though OwnersFlow accepts a nullable
        // upstream.
        val query = value as Query<OwnerEntity>
        collector.emit(query.executeAsList().map(OwnerEntity::toModel))
    }
}
