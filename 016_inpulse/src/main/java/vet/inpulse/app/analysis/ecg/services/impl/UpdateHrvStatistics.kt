/*
 * Recomputes the minimum, mean and maximum heart rate from per-waveform HRV points and publishes
 * them to three state flows. It keeps only beats whose R index, shifted by its waveform's start to
 * an absolute index, falls inside the selection or the whole recording.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.utils.toRRList

internal suspend fun EcgAnalysisServiceImpl.updateHrvStatistics(
    isManuallyEdited: Boolean,
    hrvData: List<List<HrvPoint>>,
    selectionAbsoluteIndexes: IntRange?,
    waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
) {
    // Manually edited statistics are left untouched, so nothing is recomputed.
    if (isManuallyEdited) return

    if (hrvData.isEmpty()) {
        return
    }

    // Stops without updating any flow when every waveform list is empty or no waveform sizes
    // exist.
    if (hrvData.none { it.isNotEmpty() } || waveformsInfo.element.waveformsSizes.isEmpty()) {
        return
    }

    val absoluteIndexes =
        selectionAbsoluteIndexes ?: (0 until waveformsInfo.element.totalSamples)
    val selectedHrv =
        hrvData.mapIndexed { waveformIndex, hrv ->
            hrv.filter {
                val absoluteIndex =
                    convertRelativeIndexToAbsoluteIndex(
                        waveformsInfo.element.absoluteStartIndexes[waveformIndex],
                        it.rIndex,
                    )
                absoluteIndex in absoluteIndexes
            }
        }
    val rrList = selectedHrv.toRRList()
    val minimumHR = rrList.getMinimumHeartRate()
    val meanHR = rrList.getMeanHeartRate()
    val maximumHR = rrList.getMaximumHeartRate()
    hrvMinimumHeartRate.update { minimumHR }
    hrvMeanHeartRate.update { meanHR }
    hrvMaximumHeartRate.update { maximumHR }
}
