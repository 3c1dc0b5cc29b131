/*
 * Cold flow that collects its source anew on every collect call, passing only IDLE states on
 * through NibpIdleStateCollector.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpState

internal class NibpIdleStateFlow(
    private val source: Flow<NibpState>,
) : Flow<NibpState> {
    override suspend fun collect(collector: FlowCollector<NibpState>) {
        source.collect(NibpIdleStateCollector(collector))
    }
}
