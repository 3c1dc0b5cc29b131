/*
 * Maps a Boolean flow to an Int flow lazily: each collect subscribes upstream and wraps the
 * collector in DetectorLeadMappingCollector.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DetectorLeadFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DetectorLeadMappingCollector(collector))
    }
}
