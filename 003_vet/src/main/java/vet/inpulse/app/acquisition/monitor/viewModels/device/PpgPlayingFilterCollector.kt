/*
 * Passes a PPG sample downstream only while the view model's isPlaying value is true; samples that
 * arrive while it is false are dropped, not queued.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

class PpgPlayingFilterCollector(
    private val downstream: FlowCollector<PpgAcquisitionData>,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<PpgAcquisitionData> {
    override suspend fun emit(value: PpgAcquisitionData) {
        if (viewModel.isPlaying.value) {
            downstream.emit(value)
        }
    }
}
