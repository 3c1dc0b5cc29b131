/*
 * Exposes an untyped upstream as a Flow<Long?> of request dates by collecting it through
 * RequestDateCollector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RequestDateFlow constructor(upstream: Flow<Any?>) : Flow<Long?> {

    private val upstream = upstream

    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Each collect call subscribes to the upstream anew with its own RequestDateCollector.
        upstream.collect(
            RequestDateCollector(collector)
        )
    }
}
