/*
 * Computes a heart rate for the region currently visible on the chart. The visible range is
 * converted to original absolute indexes before it is measured against the HRV data and waveform
 * sizes.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlin.ranges.IntRange

import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.analysis.ecg.utils.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

class CurrentChartHeartRateFunction {
    suspend operator fun invoke(
        hrvData: List<List<HrvPoint>>,
        visibleIndexes: IntRange,
        waveformsInfos: AnalysisWaveformsInfos
    ): Int? {
        // With no waveforms there are no sizes to map indexes onto, so the result is null and no
        // rate is computed.
        if (waveformsInfos.waveformsSizes.isEmpty()) return null
        // The visible range is given in down-sampled chart indexes, but the region lookup receives
        // original absolute indexes.
        val absoluteIndexes = visibleIndexes.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(waveformsInfos)

        return getRegionHeartRate(
            hrvData = hrvData,
            selectedRegion = absoluteIndexes,
            waveformsSizes = waveformsInfos.waveformsSizes
        )
    }
}
