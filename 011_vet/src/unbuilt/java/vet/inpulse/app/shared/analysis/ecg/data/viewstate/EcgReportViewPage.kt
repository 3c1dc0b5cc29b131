/*
 * Maps report page models from the PDF builder into EcgReportViewPage entries for display, each
 * given a pageId and sample index range by the caller. The two waveform mappers store the
 * downsampled range as absoluteIndexes and build the time-interval label from it using the page's
 * own samplingFrequency. They parse gain and speed from the page fields. The HRV mapper keeps the
 * full-resolution range separately and uses a caller-supplied chart sampling frequency for its
 * label.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import vet.inpulse.app.shared.utils.toIntervalString
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

/**
 * Only the count of lane entries in leadLaneData is kept, not the lane data itself.
 */
fun WaveformChartPage.Miniholter.toEcgReportViewPageMiniholter(
    pageId: Uuid,
    downSampledAbsoluteIndexes: IntRange,
) = EcgReportViewPage.Waveform.MiniHolter(
    pageId = pageId,
    leadName = leadName,
    absoluteIndexes = downSampledAbsoluteIndexes,
    ecgGain = EcgGain.parse(gain),
    ecgSpeed = EcgSpeed.parse(speed),
    pageOrientation = pageOrientation,
    timeInterval = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency),
    leadLaneDataSize = leadLaneData.size,
)

/**
 * Unlike the single-lead mapper, this keeps the list of lead names and records no lane data count.
 */
fun WaveformChartPage.Parallel.toEcgReportViewPageParallel(
    pageId: Uuid,
    downSampledAbsoluteIndexes: IntRange,
) = EcgReportViewPage.Waveform.Parallel(
    pageId = pageId,
    leadNames = leadNames,
    absoluteIndexes = downSampledAbsoluteIndexes,
    ecgGain = EcgGain.parse(gain),
    ecgSpeed = EcgSpeed.parse(speed),
    pageOrientation = pageOrientation,
    timeInterval = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency),
)

/**
 * Both V1 and V2 map to the same Hrv entry. They differ only in histogramStep, which V1 converts
 * with toInt() and V2 passes as it is. The heart-rate values are all reduced with toInt(). The
 * label comes from downSampledAbsoluteIndexes, so chartSamplingFrequency has to be the rate those
 * downsampled indexes refer to.
 */
fun HrvPage.toEcgReportViewPageHrv(
    pageId: Uuid,
    absoluteIndexes: IntRange,
    downSampledAbsoluteIndexes: IntRange,
    chartSamplingFrequency: Float,
) = when (this) {
    is HrvPage.V1 -> EcgReportViewPage.Hrv(
        pageId = pageId,
        absoluteIndexes = absoluteIndexes,
        histogramStep = histogramChart.step.toInt(),
        timeInterval = downSampledAbsoluteIndexes.toIntervalString(chartSamplingFrequency),
        hrvChartMinHeartRate = hrvChart.minHeartRate.value.toInt(),
        hrvChartMeanHeartRate = hrvChart.meanHeartRate.value.toInt(),
        hrvChartMaxHeartRate = hrvChart.maxHeartRate.value.toInt(),
    )

    is HrvPage.V2 -> EcgReportViewPage.Hrv(
        pageId = pageId,
        absoluteIndexes = absoluteIndexes,
        histogramStep = histogramChart.step,
        timeInterval = downSampledAbsoluteIndexes.toIntervalString(chartSamplingFrequency),
        hrvChartMinHeartRate = hrvChart.minHeartRate.value.toInt(),
        hrvChartMeanHeartRate = hrvChart.meanHeartRate.value.toInt(),
        hrvChartMaxHeartRate = hrvChart.maxHeartRate.value.toInt(),
    )
}
