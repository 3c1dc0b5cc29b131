package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.beeper.AlertBeeper

// Drives the alert beeper from the alarming state.
internal class AlertBeeperToggle(private val alertBeeper: AlertBeeper) : FlowCollector<Boolean> {

	/**
	 * Passes each value straight through with no check against the previous one, so a repeated
	 * true calls start again.
	 */
	override suspend fun emit(value: Boolean) {
		if (value) {
			alertBeeper.start()
		} else {
			alertBeeper.stop()
		}
	}
}
