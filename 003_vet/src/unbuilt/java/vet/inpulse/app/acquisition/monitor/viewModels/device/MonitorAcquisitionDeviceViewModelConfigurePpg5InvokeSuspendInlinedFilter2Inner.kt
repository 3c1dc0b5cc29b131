/*
 * Forwards a PPG sample only when ecgPpgWaveformSync reports canAddPpg at that moment; refused
 * samples are dropped rather than held for later.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

class PpgSyncFilterCollector(
    private val downstream: FlowCollector<PpgAcquisitionData>,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<PpgAcquisitionData> {
    override suspend fun emit(value: PpgAcquisitionData) {
        if (viewModel.ecgPpgWaveformSync.canAddPpg()) {
            downstream.emit(value)
        }
    }
}
