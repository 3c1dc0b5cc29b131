/*
 * Gives a settings screen read access to five stored monitor choices as StateFlows taken straight
 * from AppPreferences, and passes each change back through the matching AppPreferences setter. It
 * keeps no state of its own, so what the screen shows is whatever AppPreferences emits.
 */
package vet.inpulse.app.acquisition.monitor.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

class MonitorAcquisitionConfigurationViewModel: KoinComponent, ScreenModel {
    /**
     * Resolved lazily from Koin, but the initializers below read it during construction, so
     * AppPreferences must already be registered when this model is created.
     */
    private val preferences: AppPreferences by inject()

    val selectedBeepSource: StateFlow<BeepSource> = preferences.selectedBeepSource
    val selectedSummaryEcgPpgSpeed: StateFlow<EcgSpeed> = preferences.selectedSummaryEcgPpgSpeed
    val selectedSummaryEcgGain: StateFlow<EcgGain> = preferences.selectedSummaryEcgGain
    val selectedSummaryCapnoSpeed: StateFlow<CapnoSpeed> = preferences.selectedSummaryCapnoSpeed
    val selectedTemperatureUnit: StateFlow<TemperatureUnit> = preferences.selectedTemperatureUnit

    /**
     * Setters only forward; any saving or flow update happens inside AppPreferences.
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

    fun setSelectedTemperatureUnit(unit: TemperatureUnit) {
        preferences.setSelectedTemperatureUnit(unit)
    }
}
