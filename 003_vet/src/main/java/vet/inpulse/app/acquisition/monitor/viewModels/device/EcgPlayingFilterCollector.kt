/*
 * Forwards ECG samples downstream only while the view model reports playing; samples arriving
 * while paused are dropped rather than queued.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.models.EcgLeadData

class EcgPlayingFilterCollector(
	private val downstream: FlowCollector<EcgLeadData>,
	private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<EcgLeadData> {
	override suspend fun emit(value: EcgLeadData) {
		if (viewModel.isPlaying.value) {
			downstream.emit(value)
		}
	}
}
