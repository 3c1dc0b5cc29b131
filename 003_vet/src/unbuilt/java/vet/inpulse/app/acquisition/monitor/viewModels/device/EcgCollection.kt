/*
 * Combines lead-off status, HRV heart rate, summary gain and the selected summary speed, and hands
 * each combination to EcgCombineFunction. The call suspends until that combined collection ends.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.miroza.core.device.data.EcgLeadOff

internal suspend fun MonitorAcquisitionDeviceViewModel.collectEcg(
	ecgModule: EcgAcquisitionControllerModule?,
	hrvModule: HrvAcquisitionControllerModule?,
) {
	try {
		// With no ECG module, lead-off stays at all leads on. With no HRV module, heart rate stays
		// at 0. Either way the combination still receives a value from every input.
		combineAndCollect(
			ecgModule?.ecgLeadOffStream ?: flowOf(EcgLeadOff.ALL_ON),
			hrvModule?.ecgCardiacFrequencyStream?.let { EcgCardiacFrequencyMapFlow(it) } ?: flowOf(0),
			summaryEcgGain,
			preferences.selectedSummaryEcgPpgSpeed,
			EcgCombineFunction(this)
		)
	} finally {
		// The box is cleared whether collection ends normally or with an error
		ecgBoxState.update { EcgBoxState.empty() }
	}
}
