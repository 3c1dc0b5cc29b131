/*
 * Converts a range of down-sampled chart indexes back to original absolute sample indexes. It then
 * passes them, with the per-waveform HRV points and waveform sizes, to getRegionHeartRate to get
 * one heart rate.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.core.models.model.HrvPoint

// Heart rate of the region visible in the chart, or null while no waveform is loaded.
internal suspend fun computeCurrentChartHeartRate(
    data: List<List<HrvPoint>>,
    indexes: IntRange,
    wInfos: AnalysisWaveformsInfos,
): Int? = when {
    // With no waveform sizes there is nothing to map the indexes against, so the conversion is
    // skipped.
    wInfos.waveformsSizes.isEmpty() -> null

    else ->
        indexes.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(wInfos).let { absoluteIndexes ->
            getRegionHeartRate(
                hrv = data,
                absoluteIndexes = absoluteIndexes,
                waveformsSizes = wInfos.waveformsSizes
            )
        }
}
