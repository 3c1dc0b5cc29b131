/*
 * Keeps, for each waveform, only the HRV points whose R index falls inside the selection. The R
 * index is first turned into an absolute sample index using that waveform's start.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.core.models.model.HrvPoint

internal suspend fun filterHrvData(
    data: List<List<HrvPoint>>,
    selectionAbsoluteIndexes: IntRange?,
    wInfos: AnalysisWaveformsInfos,
): List<List<HrvPoint>> = when {

    // Returns an empty list when no waveform has points or no waveform sizes are known.
    data.any { it.isNotEmpty() }.not()        -> emptyList()
    wInfos.waveformsSizes.isEmpty()           -> emptyList()
    else -> {
        // A null selection covers the whole recording, from 0 up to totalSamples exclusive.
        val absoluteIndexes = selectionAbsoluteIndexes ?: (0..<wInfos.totalSamples)
        // Keeps one entry per waveform, even if empty, so positions stay aligned with
        // absoluteStartIndexes.
        data.mapIndexed { waveformIndex, hrv ->
            hrv.filter { data ->
                val absoluteIndex = convertRelativeIndexToAbsoluteIndex(
                    absoluteIndex = wInfos.absoluteStartIndexes[waveformIndex],
                    relativeIndex = data.rIndex,
                )
                absoluteIndex in absoluteIndexes
            }
        }
    }
}
