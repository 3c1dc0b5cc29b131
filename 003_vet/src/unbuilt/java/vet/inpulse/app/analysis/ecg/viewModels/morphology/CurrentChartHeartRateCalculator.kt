/*
 * Computes the heart rate for the chart region now on screen, or returns null when waveformsSizes
 * is empty.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.analysis.ecg.utils.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

internal class CurrentChartHeartRateCalculator {
    suspend operator fun invoke(
        hrvData: List<List<HrvPoint>>,
        visibleIndexes: IntRange,
        waveformsInfos: AnalysisWaveformsInfos
    ): Int? = waveformsInfos.waveformsSizes.let {
        // With sizes present, the visible range is first converted using the waveform infos, then
        // passed with the HRV data and sizes to getRegionHeartRate.
        if (it.isEmpty()) null else getRegionHeartRate(
            hrvData,
            visibleIndexes.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
                waveformsInfos
            ),
            it
        )
    }
}
