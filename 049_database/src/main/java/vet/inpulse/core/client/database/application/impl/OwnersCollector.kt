/*
 * Turns each SQLDelight Query of owner rows from an upstream flow into a List<Owner> for the
 * downstream collector, one list per query received.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Owner

class OwnersCollector(
    private val downstream: FlowCollector<List<Owner>>
) : FlowCollector<Query<OwnerEntity>> {

    // Each emitted query is executed and its rows converted to models
    override suspend fun emit(value: Query<OwnerEntity>) {
        // executeAsList runs the query inside emit, so upstream waits until the rows are read and
        // downstream has taken the list. A query with no rows still emits an empty list.
        downstream.emit(value.executeAsList().map { it.toModel() })
    }
}
