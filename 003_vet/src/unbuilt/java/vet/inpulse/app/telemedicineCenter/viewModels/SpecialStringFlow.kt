/*
 * Presents an untyped upstream as a Flow<String?> by collecting it through a
 * SpecialStringFlowCollector that wraps the downstream collector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialStringFlow constructor(upstream: Flow<Any?>) : Flow<String?> {

    private val upstream = upstream

    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call opens a fresh upstream collection with its own wrapper.
        upstream.collect(
            SpecialStringFlowCollector(collector)
        )
    }
}
