/*
 * Recomputes minimum, mean and maximum HRV heart rates and writes them into the service's state
 * flows. Each R-peak point's relative index is converted to an absolute sample index using its
 * waveform's start index. Points inside the selection are kept and turned into an RR list, which
 * feeds the three heart-rate helpers.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.utils.toRRList

class HrvHeartRateUpdater(
    private val service: EcgAnalysisServiceImpl,
    // Read on every use, since the waveform infos can be replaced after construction
    private val waveformsInfo: () -> AnalysisWaveformsInfos,
) {
    fun update(
        isManuallyEdited: Boolean,
        hrvData: List<List<HrvPoint>>,
        selectionAbsoluteIndexes: IntRange?,
    ) {
        // Manual edits keep the stored values, as do missing HRV points or waveforms.
        if (isManuallyEdited) return
        if (hrvData.isEmpty()) return
        if (hrvData.all { it.isEmpty() }) return
        if (waveformsInfo().waveformsSizes.isEmpty()) return

        // A null selection covers every sample, so 5000 total samples give 0..4999.
        val selectionAbsoluteIndexes =
            selectionAbsoluteIndexes
                ?: 0..<waveformsInfo().totalSamples
        // hrvData and absoluteStartIndexes are indexed in step, one entry per waveform.
        val selectedHrvData = hrvData.mapIndexed { waveformIndex, waveformHrvData ->
            waveformHrvData.filter { point ->
                val absoluteRPeakIndex = convertRelativeIndexToAbsoluteIndex(
                    absoluteStartIndex = waveformsInfo().absoluteStartIndexes[waveformIndex]
                        .toInt(),
                    relativeRPeakIndex = point.rIndex,
                )
                absoluteRPeakIndex in selectionAbsoluteIndexes
            }
        }
        val rrList = toRRList(rawHrvData = selectedHrvData)

        val minimumHrv = getMinimumHeartRate(rrList)
        val meanHrv = getMeanHeartRate(rrList)
        val maximumHrv = getMaximumHeartRate(rrList)
        // All three values come from the same RR list.
        service.hrvMinimumHeartRate.value = minimumHrv
        service.hrvMeanHeartRate.value = meanHrv
        service.hrvMaximumHeartRate.value = maximumHrv
    }
}
