/*
 * Holds per-species alert configurations for a settings screen and keeps them synced both ways
 * with AppPreferences. _alertState mirrors the whole stored config, and alertState narrows it to
 * the selected species' map. Edits copy the whole config with one entry replaced. A debounced
 * collector persists the result, while emissions from preferences flow back into _alertState.
 */
package vet.inpulse.app.settings.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.models.model.KnownSpecies

class AlertsSettingsViewModel(initialSpecies: KnownSpecies?) : KoinComponent, ScreenModel {
    private val preferences: AppPreferences by inject()

    private val _selectedSpecies = MutableStateFlow(initialSpecies ?: KnownSpecies.DOG)
    val selectedSpecies: StateFlow<KnownSpecies> = _selectedSpecies.asStateFlow()

    /**
     * Seeded synchronously from the current preference value, so updateAlertState has a full
     * config to copy before the collector in bindWithPreferences delivers anything.
     */
    private val _alertState = MutableStateFlow(preferences.alertsConfig.value)

    /**
     * Initializers and init blocks run in declaration order, so this must stay below _alertState,
     * or the collectors would start before that property is assigned.
     */
    init {
        bindWithPreferences()
    }

    /**
     * Emits an empty map until the eager combine first runs, and every species other than DOG, CAT
     * and HORSE shares the "other" map.
     */
    val alertState: StateFlow<Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>> = combine(
        selectedSpecies,
        _alertState
    ) { selected, currentConfig ->
        return@combine when (selected) {
            KnownSpecies.DOG -> currentConfig.dog
            KnownSpecies.CAT -> currentConfig.cat
            KnownSpecies.HORSE -> currentConfig.horse
            else -> currentConfig.other
        }
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * With a species passed in, only that one is enabled: CAT gives DOG=false, CAT=true,
     * HORSE=false, UNKNOWN=false. With null, all four are true.
     */
    val enabledSpecies: Map<KnownSpecies, Boolean> = listOf(
        KnownSpecies.DOG,
        KnownSpecies.CAT,
        KnownSpecies.HORSE,
        KnownSpecies.UNKNOWN
    ).associateWith { initialSpecies == null || it == initialSpecies }

    fun selectSpecies(species: KnownSpecies) = _selectedSpecies.update { species }
    fun updateAlertState(
        alertType: AcquisitionConfigurationAlertType,
        newConfig: AcquisitionAlertConfiguration,
    ) {
        val previousState: AlertsSettingsData = _alertState.value
        // Unlike the else branch in alertState, this when lists every case explicitly, so any new
        // species must be added here to compile.
        val newState = when (selectedSpecies.value) {
            KnownSpecies.DOG -> previousState.copy(dog = previousState.dog.withUpdatedConfig(alertType, newConfig))
            KnownSpecies.CAT -> previousState.copy(cat = previousState.cat.withUpdatedConfig(alertType, newConfig))
            KnownSpecies.HORSE -> previousState.copy(horse = previousState.horse.withUpdatedConfig(alertType, newConfig))
            KnownSpecies.MUSTELINA,
            KnownSpecies.RODENT,
            KnownSpecies.UNKNOWN -> previousState.copy(other = previousState.other.withUpdatedConfig(alertType, newConfig))
        }
        _alertState.update { newState }
    }

    private fun bindWithPreferences() {
        screenModelScope.launch {
            preferences.alertsConfig.collect { config ->
                _alertState.update { config }
            }
        }
        screenModelScope.launch {
            // Edits are coalesced, so only a value left unchanged for 100 ms is written back to
            // preferences.
            _alertState.debounce(100).collect { state ->
                preferences.setAlertsConfiguration(state)
            }
        }
    }

    /**
     * Builds a fresh map with the key added or replaced and leaves the receiver untouched, so the
     * copied config compares as a new value.
     */
    private fun Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>.withUpdatedConfig(
        alertType: AcquisitionConfigurationAlertType,
        config: AcquisitionAlertConfiguration,
    ): Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration> =
        this.toMutableMap().apply { put(alertType, config) }
}
