/*
 * Re-filters a fixed set of raw multi-lead waveforms each time the owner's filter preset changes,
 * using the preset's pipeline. Each result is written to the owner's filteredData.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.EcgLead

internal class FilteredDataUpdater(
    private val owner: EcgAnalysisServiceImpl,
    private val rawData: List<Map<EcgLead, FloatArray>>,
    // Read on each emission, as the owner may replace the waveforms info
    private val waveformsInfo: () -> AnalysisWaveformsInfos,
) {

    suspend operator fun invoke() {
        // drop(1) skips the first preset value, so nothing is filtered until the preset changes
        // after collection starts. invoke returns only if the preset flow completes.
        owner.filterPreset.drop(1).collect { preset ->
            val filteredData = owner.filterWaveforms(
                waveforms = rawData,
                samplingFrequencies = waveformsInfo().samplingFrequencies,
                processingSteps = preset.pipeline
            )

            owner.filteredData.update { filteredData }
        }
    }
}
