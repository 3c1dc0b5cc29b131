/*
 * Forwards each ECG sample downstream only if the waveform sync object currently allows adding
 * ECG; refused samples are discarded, not retried.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.models.EcgLeadData

class EcgSyncFilterCollector(
	private val downstream: FlowCollector<EcgLeadData>,
	private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<EcgLeadData> {
	override suspend fun emit(value: EcgLeadData) {
		if (viewModel.ecgPpgWaveformSync.canAddEcg()) {
			downstream.emit(value)
		}
	}
}
