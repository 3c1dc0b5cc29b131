/*
 * Exposes the monitor's beep source and the summary ECG/PPG speed, ECG gain and capnography speed
 * settings to a configuration screen, all backed by AppPreferences injected through Koin. Each
 * StateFlow is taken directly from preferences, and each setter forwards to the matching
 * preferences setter. A change therefore reaches the flows only through whatever AppPreferences
 * emits.
 */
package vet.inpulse.app.acquisition.monitor.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

class MonitorAcquisitionConfigurationViewModel : KoinComponent, ScreenModel {
    private val preferences by inject<AppPreferences>()

    /**
     * Like the flows below, this initializer reads preferences during construction, so the lazy
     * injection runs as soon as the model is created.
     */
    val selectedBeepSource: StateFlow<BeepSource> = preferences.selectedBeepSource

    val selectedSummaryEcgPpgSpeed: StateFlow<EcgSpeed> = preferences.selectedSummaryEcgPpgSpeed

    val selectedSummaryEcgGain: StateFlow<EcgGain> = preferences.selectedSummaryEcgGain

    val selectedSummaryCapnoSpeed: StateFlow<CapnoSpeed> = preferences.selectedSummaryCapnoSpeed

    /**
     * The value is passed through unchanged, with no validation here.
     */
    fun setSelectedBeepSource(selectedBeepSource: BeepSource) {
        preferences.setSelectedBeepSource(selectedBeepSource)
    }

    fun setSelectedSummaryEcgPpgSpeed(speed: EcgSpeed) {
        preferences.setSelectedSummaryEcgPpgSpeed(speed)
    }

    fun setSelectedSummaryEcgGain(gain: EcgGain) {
        preferences.setSelectedSummaryEcgGain(gain)
    }

    fun setSelectedSummaryCapnoSpeed(speed: CapnoSpeed) {
        preferences.setSelectedSummaryCapnoSpeed(speed)
    }
}
