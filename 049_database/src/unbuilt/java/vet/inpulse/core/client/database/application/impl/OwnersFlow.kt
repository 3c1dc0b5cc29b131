/*
 * Wraps a flow of owner queries as a flow of Owner lists. Each collect call is routed through a
 * new OwnersCollector, which executes every query it receives.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.models.model.Owner

class OwnersFlow(
    private val source: Flow<Query<OwnerEntity>>
) : Flow<List<Owner>> {

    override suspend fun collect(collector: FlowCollector<List<Owner>>) {
        source.collect(OwnersCollector(collector))
    }
}
