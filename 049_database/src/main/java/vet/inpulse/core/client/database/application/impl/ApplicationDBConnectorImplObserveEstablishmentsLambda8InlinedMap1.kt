/*
 * Maps a flow of establishment queries to a flow of Establishment lists. Each collect wraps the
 * downstream collector in the matching collector, which runs every query and converts its rows.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.models.model.Establishment

class ApplicationDBConnectorImplObserveEstablishmentsLambda8InlinedMap1(
    private val upstream: Flow<Query<EstablishmentEntity>>
) : Flow<List<Establishment>> {
    override suspend fun collect(collector: FlowCollector<List<Establishment>>) {
        // Collection is cold: each call collects the upstream again, and nothing runs until then.
        upstream.collect(
            ApplicationDBConnectorImplObserveEstablishmentsLambda8InlinedMap1Collector(collector)
        )
    }
}
