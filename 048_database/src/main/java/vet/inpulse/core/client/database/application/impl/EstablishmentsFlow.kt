/*
 * Turns an untyped upstream flow into a flow of establishment model lists. Each collect call
 * subscribes upstream through a new EstablishmentsMapCollector.
 */
package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Establishment

class EstablishmentsFlow(
    private val upstream: Flow<Any>
) : Flow<List<Establishment>> {
    override suspend fun collect(collector: FlowCollector<List<Establishment>>) {
        upstream.collect(EstablishmentsMapCollector(collector))
    }
}
