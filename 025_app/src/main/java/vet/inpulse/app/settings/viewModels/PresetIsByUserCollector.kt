/*
 * Forwards true downstream for each value that is a user-made preset, and false otherwise.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset

class PresetIsByUserCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * A null value yields false, while a non-null value that is not a preset throws
     * ClassCastException.
     */
    override suspend fun emit(value: T) = downstream.emit(
        (value as EcgAnalysisFiltersPreset?) is EcgAnalysisFiltersPreset.ByUser
    )
}
