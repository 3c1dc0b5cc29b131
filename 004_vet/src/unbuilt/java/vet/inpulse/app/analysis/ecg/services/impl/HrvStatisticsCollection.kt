/*
 * Recomputes minimum, mean and maximum heart rate whenever the manual-edit flag, the HRV records
 * or the selection changes. Only beats whose absolute sample index falls in the selection are
 * kept. They become an RR list whose statistics go into three state flows.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.models.utils.toRRList

internal suspend fun EcgAnalysisServiceImpl.collectHrvStatistics(waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>) {
    combineAndCollect(_isHrvManuallyEdited, hrvData, hrvSelectionAbsoluteIndexes) { isManuallyEdited, hrvRecords, selectionAbsoluteIndexes ->
        if (isManuallyEdited) return@combineAndCollect
        if (hrvRecords.isNotEmpty()) {
            // With no non-empty records or no waveforms, the previous statistics stay in place.
            if (hrvRecords.any { it.isNotEmpty() } && waveformsInfo.element.waveformsSizes.isNotEmpty()) {
                // Without a selection, the whole recording is used
                val absoluteIndexes = selectionAbsoluteIndexes ?: (0..<waveformsInfo.element.totalSamples)
                // Record i is offset by waveform i's absolute start index, so records and
                // waveforms must share order.
                val selectedHrv = hrvRecords.mapIndexed { i, hrv ->
                    hrv.filter { data ->
                        val absoluteIndex = convertRelativeIndexToAbsoluteIndex(
                            waveformsInfo.element.absoluteStartIndexes[i].toInt(),
                            data.rIndex
                        )
                        absoluteIndex in absoluteIndexes
                    }
                }
                val rrData = selectedHrv.toRRList()
                val minimumHrv = rrData.getMinimumHeartRate()
                val meanHrv = rrData.getMeanHeartRate()
                val maximumHrv = rrData.getMaximumHeartRate()

                hrvMinimumHeartRate.update { minimumHrv }
                hrvMeanHeartRate.update { meanHrv }
                hrvMaximumHeartRate.update { maximumHrv }
            }
        }
    }
}
