/*
 * Passes on to the wrapped collector only the oscillometry samples whose status is CONTROLLING,
 * and drops every other sample without buffering it.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample
import vet.inpulse.miroza.core.device.data.NibpStatus

internal class ControllingFilteredCollector(private val collector: FlowCollector<NibpOnlineOscilometrySample>) : FlowCollector<NibpOnlineOscilometrySample> {
    override suspend fun emit(value: NibpOnlineOscilometrySample) {
        if (value.status == NibpStatus.CONTROLLING) collector.emit(value)
    }
}
