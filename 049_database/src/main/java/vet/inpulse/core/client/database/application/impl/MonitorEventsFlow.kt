/*
 * Wraps a flow of monitor event queries so that collectors receive MonitorEventElement lists built
 * by MonitorEventsCollector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.models.model.MonitorEventElement

class MonitorEventsFlow(
    private val upstream: Flow<Query<MonitorEventEntity>>
) : Flow<List<MonitorEventElement>> {
    override suspend fun collect(collector: FlowCollector<List<MonitorEventElement>>) {
        // Forwards upstream emissions in order, one list per query.
        upstream.collect(
            MonitorEventsCollector(collector)
        )
    }
}
