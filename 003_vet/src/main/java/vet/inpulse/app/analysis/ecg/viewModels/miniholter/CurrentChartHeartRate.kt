package vet.inpulse.app.analysis.ecg.viewModels.miniholter

import vet.inpulse.app.analysis.ecg.services.impl.getRegionHeartRate
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

/**
 * Computes the heart rate for the visible region [visibleIndexes] (down-sampled
 * absolute indexes, inclusive), or null when there are no waveforms.
 */
internal fun currentChartHeartRate(
    hrvData: List<List<HrvPoint>>,
    visibleIndexes: IntRange,
    waveformsInfos: AnalysisWaveformsInfos,
): Int? {
    // Return early here, because the conversion and the heart-rate lookup both depend on these
    // sizes.
    if (waveformsInfos.waveformsSizes.isEmpty()) return null

    // The range is rebuilt from first and last, so any step in visibleIndexes is dropped before
    // conversion to original-rate indexes.
    val absoluteStart = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
        downSampledAbsoluteIndexes = visibleIndexes.first..visibleIndexes.last,
        waveformsInfos = waveformsInfos,
    )

    return hrvData.getRegionHeartRate(
        absoluteIndexes = absoluteStart,
        waveformsSizes = waveformsInfos.waveformsSizes,
    )
}
