/*
 * Wraps an upstream sample flow. Each collect subscribes to it through a new
 * ControllingFilteredCollector, so downstream sees only CONTROLLING samples, in upstream order.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample

internal class ControllingFilteredFlow(private val upstream: Flow<NibpOnlineOscilometrySample>) :
    Flow<NibpOnlineOscilometrySample> {
    override suspend fun collect(collector: FlowCollector<NibpOnlineOscilometrySample>) = upstream.collect(
        ControllingFilteredCollector(
            collector = collector
        )
    )
}
