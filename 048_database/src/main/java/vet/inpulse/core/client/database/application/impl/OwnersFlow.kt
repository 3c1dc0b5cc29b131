/*
 * Exposes owners as a flow of model lists by collecting the nullable-typed upstream through a new
 * OwnersMapCollector on each collect.
 */
package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Owner

class OwnersFlow(
    private val upstream: Flow<Any?>
) : Flow<List<Owner>> {
    override suspend fun collect(collector: FlowCollector<List<Owner>>) {
        upstream.collect(OwnersMapCollector(collector))
    }
}
