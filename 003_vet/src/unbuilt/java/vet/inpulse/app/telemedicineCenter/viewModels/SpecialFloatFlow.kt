/*
 * Presents an untyped upstream as a Flow<Float> by collecting it through a
 * SpecialFloatFlowCollector that wraps the downstream collector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialFloatFlow constructor(upstream: Flow<Any?>) : Flow<Float> {

    private val upstream = upstream

    override suspend fun collect(collector: FlowCollector<Float>) {
        // Each collect call opens a fresh upstream collection.
        upstream.collect(
            SpecialFloatFlowCollector(collector)
        )
    }
}
