/*
 * Returns the heart rate for the chart's visible window, or null, by passing the window to the
 * region heart-rate lookup over the HRV point lists.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

internal fun currentChartHeartRate(
    hrvData: List<List<HrvPoint>>,
    visibleIndexes: IntRange,
    waveformsInfos: AnalysisWaveformsInfos
): Int? {
    // With no waveform sizes, the range cannot be mapped onto any waveform, so no heart rate is
    // reported.
    if (waveformsInfos.waveformsSizes.isEmpty()) return null

    // The visible range is in down-sampled chart indexes; the heart rate needs original sample indexes.
    return hrvData.getRegionHeartRate(
        absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(visibleIndexes, waveformsInfos),
        waveformsSizes = waveformsInfos.waveformsSizes
    )
}
