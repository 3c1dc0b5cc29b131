/*
 * Narrows per-waveform HRV points to those whose R index, once converted to an absolute sample
 * index, falls inside the selected range. The outer list keeps one entry per waveform, and an
 * entry may end up empty.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlin.ranges.IntRange

import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

class HrvDataFunction {
    suspend operator fun invoke(
        data: List<List<HrvPoint>>,
        selectionAbsoluteIndexes: IntRange?,
        wInfos: AnalysisWaveformsInfos
    ): List<List<HrvPoint>> {
        // If there is no data, every waveform's list is empty, or there are no waveform sizes, the
        // result is an empty outer list, not one empty list per waveform.
        return if(data.isNotEmpty() && data.any { it.isNotEmpty()} && wInfos.waveformsSizes.isNotEmpty()) {
            // Without a selection, every sample of every waveform is kept
            val absoluteIndexes = selectionAbsoluteIndexes ?: (0..< wInfos.totalSamples)
            data.mapIndexed { waveformIndex, hrv ->
                hrv.filter {
                    // Each rIndex is relative to its own waveform, so it is converted with that
                    // waveform's absolute start index; data and absoluteStartIndexes are paired by
                    // position.
                    convertRelativeIndexToAbsoluteIndex(
                        wInfos.absoluteStartIndexes[waveformIndex],
                        it.rIndex
                    ) in absoluteIndexes
                }
            }
        } else {
            emptyList()
        }
    }
}
