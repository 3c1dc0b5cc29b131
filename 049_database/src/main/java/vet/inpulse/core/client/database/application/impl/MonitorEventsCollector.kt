/*
 * Executes each monitor event query it receives and emits the rows, mapped by toModel, downstream
 * as a single MonitorEventElement list.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.MonitorEventElement

class MonitorEventsCollector<T>(
    private val downstream: FlowCollector<List<MonitorEventElement>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // executeAsList runs the query synchronously inside emit.
        downstream.emit(
            (value as Query<MonitorEventEntity>).executeAsList().map { it.toModel() }
        )
    }
}
