/*
 * Holds the state of a screen for editing ECG analysis filter presets kept in AppPreferences. The
 * selected preset drives the editable pipeline. Each new selection resets currentPipeline to that
 * preset's stored copy, and hasChanges compares the edits against it. Save, delete and favourite
 * actions rewrite the whole preset list on screenModelScope. Save and delete then move the
 * selection and fire one-shot events. Initialisers depend on declaration order, since
 * _currentPipeline and hasChanges read flows declared above them.
 */
package vet.inpulse.app.settings.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.indexOfFirstOrNull

class EcgAnalysisFiltersSettingsViewModel(
    initialPreset: EcgAnalysisFiltersPreset?
) : ScreenModel, KoinComponent {

    val preferences by inject<AppPreferences>()

    val presets: StateFlow<List<EcgAnalysisFiltersPreset>> = preferences.ecgAnalysisFiltersPresets

    private val _selectedPreset = MutableStateFlow(
        initialPreset ?: presets.value.firstOrNull { it.isFavorite } ?: EcgAnalysisFiltersPreset.NoPreset()
    )

    val selectedPreset: StateFlow<EcgAnalysisFiltersPreset> = _selectedPreset.asStateFlow()

    val isSelectedReadOnly: StateFlow<Boolean> = _selectedPreset
        .map { it is EcgAnalysisFiltersPreset.NoPreset || it is EcgAnalysisFiltersPreset.InpulseDefault }
        .stateIn(screenModelScope, SharingStarted.Eagerly, true)

    val isSelectedDeletable: StateFlow<Boolean> = _selectedPreset
        .map { it is EcgAnalysisFiltersPreset.ByUser }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    /**
     * There is no replay, so a collector that subscribes after an emit misses it. The one buffer
     * slot lets a single event wait for a slow collector.
     */
    private val _onSaved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onSaved: SharedFlow<Unit> = _onSaved.asSharedFlow()

    private val _onDeleted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onDeleted: SharedFlow<Unit> = _onDeleted.asSharedFlow()

    private val _currentPipeline = MutableStateFlow(selectedPreset.value.pipeline)

    val currentPipeline: StateFlow<EcgAnalysisFilterPipeline> = _currentPipeline.asStateFlow()

    val hasChanges: StateFlow<Boolean> =
        combine(
            this.presets,
            this.selectedPreset,
            this.currentPipeline
        )
        { presets, selectedPreset, currentPipeline ->
            if (selectedPreset is EcgAnalysisFiltersPreset.NoPreset) {
                // NoPreset is never stored, so a change means any difference from the pipeline the
                // no-preset selection carries.
                currentPipeline != selectedPreset.pipeline
            } else {
                // A selection missing from the stored list finds null, so any pipeline counts as a
                // change, for example with a ByUser preset not yet saved.
                currentPipeline != (presets.find { it.id == selectedPreset.id })?.pipeline
            }
        }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        // Reload the pipeline whenever another preset is selected
        screenModelScope.launch {
            // StateFlow delivers its current value first, so this also runs once at start. It
            // skips a selection equal to the previous one, which leaves the edits in place.
            _selectedPreset.collect {
                resetCurrentPipeline()
            }
        }
    }

    fun selectPreset(preset: EcgAnalysisFiltersPreset) {
        _selectedPreset.update { preset }
    }

    fun updateCurrentPipeline(pipeline: EcgAnalysisFilterPipeline) {
        _currentPipeline.update { pipeline }
    }

    fun resetCurrentPipeline() {
        val originalPreset = presets.value.find { it.id == selectedPreset.value.id }
        // The stored copy wins over the selected object's own pipeline. NoPreset, or any preset
        // not in the list, falls back to its own pipeline.
        _currentPipeline.update { originalPreset?.pipeline ?: selectedPreset.value.pipeline }
    }


    fun savePreset(preset: EcgAnalysisFiltersPreset.ByUser) {
        screenModelScope.launch {
            val presets = presets.value.toMutableList()
            // Matching by id replaces an existing preset in place, keeping its position, while a
            // new id is appended at the end.
            val indexPreset = presets.indexOfFirstOrNull { it.id == preset.id }
            if (indexPreset != null) {
                presets[indexPreset] = preset
            } else {
                presets.add(preset)
            }
            preferences.setEcgAnalysisFiltersPresets(presets)
            // This triggers the pipeline reset in init, unless the saved preset equals the current
            // selection.
            _selectedPreset.update { preset }
            _onSaved.emit(Unit)
        }
    }

    fun deletePreset(preset: EcgAnalysisFiltersPreset.ByUser) {
        screenModelScope.launch {
            val presets = presets.value.toMutableList()
            val indexPreset = presets.indexOfFirstOrNull { it.id == preset.id }
            // An unknown id leaves the list unchanged, but the list is still written back and the
            // selection still moves.
            if (indexPreset != null) presets.removeAt(indexPreset)
            preferences.setEcgAnalysisFiltersPresets(presets)
            // Falls back to the first remaining preset of any type, not the favourite. An empty
            // list selects NoPreset.
            _selectedPreset.update { presets.firstOrNull() ?: EcgAnalysisFiltersPreset.NoPreset() }
            _onDeleted.emit(Unit)
        }
    }

    fun togglePresetIsFavorite(preset: EcgAnalysisFiltersPreset) {
        screenModelScope.launch { preferences.togglePresetIsFavorite(preset) }
    }

    /**
     * Exact, case-sensitive match against user presets only. It excludes the current selection, so
     * a preset can keep its own name.
     */
    fun nameIsAvailable(name: String): Boolean =
        presets.value
            .filterIsInstance<EcgAnalysisFiltersPreset.ByUser>()
            .filterNot { it.id == selectedPreset.value.id }
            .none { it.name == name }
}

/**
 * Only one preset is the favourite: marking one clears the flag on every other, and unmarking the
 * favourite leaves none marked. The built-in preset copies to itself and keeps its flag.
 */
private fun AppPreferences.togglePresetIsFavorite(preset: EcgAnalysisFiltersPreset) {
    // The new state inverts the argument's flag, not the stored entry's.
    val makeFavorite = !preset.isFavorite
    setEcgAnalysisFiltersPresets(
        ecgAnalysisFiltersPresets.value.map { stored ->
            when {
                stored.id == preset.id -> stored.copy(isFavorite = makeFavorite)
                makeFavorite && stored.isFavorite -> stored.copy(isFavorite = false)
                else -> stored
            }
        }
    )
}
