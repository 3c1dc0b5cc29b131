package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.beeper.AlertBeeper
import vet.inpulse.app.shared.settings.data.AudioSettingsData

// Propagates user volume changes into the alert beeper's volume.
internal suspend fun collectAlertVolume(
	viewModel: MonitorAcquisitionDeviceViewModel,
	alertBeeper: AlertBeeper,
) {
	// Suspends for as long as the preferences stream stays open, so every later change reaches the
	// beeper and not only the first.
	viewModel.preferences.audioConfig.collect { setting: AudioSettingsData ->
		alertBeeper.setVolume(setting.alerts.volume.oscAmplitude)
	}
}
