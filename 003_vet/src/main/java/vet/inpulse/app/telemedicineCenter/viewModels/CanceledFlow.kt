/*
 * Exposes an untyped upstream as a Flow<Boolean?> of cancel flags by collecting it through
 * CanceledCollector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CanceledFlow constructor(upstream: Flow<Any?>) : Flow<Boolean?> {

    private val upstream = upstream

    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        // Each collect call starts a new upstream collection with its own wrapper.
        upstream.collect(
            CanceledCollector(collector)
        )
    }
}
