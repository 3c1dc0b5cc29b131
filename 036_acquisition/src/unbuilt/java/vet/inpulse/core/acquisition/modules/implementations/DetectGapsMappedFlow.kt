/*
 * Adapts an untyped upstream flow into an Int flow by collecting upstream through a
 * DetectGapsMapCollector that wraps the downstream collector.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DetectGapsMappedFlow(private val upstream: Flow<Any?>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DetectGapsMapCollector(collector))
    }
}
