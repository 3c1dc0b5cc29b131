/*
 * Recomputes minimum, mean and maximum heart rate from the HRV points inside the current selection
 * whenever the manual-edit flag, HRV data or selection changes. Waveform layout is read through a
 * shared reference, so each pass uses whatever it holds then.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.models.utils.toRRList

internal suspend fun EcgAnalysisServiceImpl.collectHrvSelection(waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>) {
    combineAndCollect(
        _isHrvManuallyEdited,
        hrvData,
        hrvSelectionAbsoluteIndexes
    ) { isManuallyEdited, hrvList, selectionIndexes ->
        if (isManuallyEdited) return@combineAndCollect
        // Skips when no waveform has HRV points or no waveform sizes are known.
        if (hrvList.isNotEmpty() && !hrvList.none { it.isNotEmpty() } && waveformsInfo.element.waveformsSizes.isNotEmpty()) {
            // A null selection spans the whole recording, e.g. totalSamples 5000 gives 0 to 4999.
            val absoluteIndexes = selectionIndexes ?: 0..<waveformsInfo.element.totalSamples
            // keep only the HRV points that fall inside the selection
            val selectedHrv = hrvList.mapIndexed { waveformIndex, hrv ->
                hrv.filter { data ->
                    val absoluteIndex = convertRelativeIndexToAbsoluteIndex(
                        waveformsInfo.element.absoluteStartIndexes[waveformIndex].toInt(),
                        data.rIndex
                    )
                    absoluteIndex in absoluteIndexes
                }
            }
            // calculate the min, mean and max HR
            val rrList = toRRList(selectedHrv)
            val minimumHR = getMinimumHeartRate(rrList)
            val meanHR = getMeanHeartRate(rrList)
            val maximumHR = getMaximumHeartRate(rrList)
            hrvMinimumHeartRate.update { minimumHR }
            hrvMeanHeartRate.update { meanHR }
            hrvMaximumHeartRate.update { maximumHR }
        }
    }
}
