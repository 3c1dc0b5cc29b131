/*
 * Forwards each value downstream only while the model's pulse beep sound is active, and drops it
 * otherwise.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

class BeepPulseFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val model: MonitorAcquisitionDeviceViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The flag is read for each value, so toggling it affects the next emission.
        if (model.isPulseBeepSoundActive().value) {
            downstream.emit(value)
        }
    }
}
