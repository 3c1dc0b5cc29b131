/*
 * Maps stored report page models onto ECG report view pages, tagging each with a caller-supplied
 * page id and index range. Each duration string comes from the down-sampled index range, but the
 * sampling frequency used differs: waveform pages use their own, while HRV pages use one passed in
 * by the caller.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.utils.toIntervalString
import vet.inpulse.core.pdfBuilder.shared.models.ecg.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.ecg.WaveformChartPage
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Builds the single-lead view page. Gain and speed are parsed from the page's stored values, and
 * leadsCount is the number of lead lane entries.
 */
@OptIn(ExperimentalUuidApi::class)
fun WaveformChartPage.Miniholter.toEcgReportViewPageMiniholter(
    pageId: Uuid,
    downSampledAbsoluteIndexes: IntRange
) = EcgReportViewPage.Waveform.MiniHolter(
    pageId = pageId,
    leadName = leadName,
    absoluteIndexes = downSampledAbsoluteIndexes,
    gain = EcgGain.parse(gain),
    speed = EcgSpeed.parse(speed),
    pageOrientation = pageOrientation,
    duration = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency),
    leadsCount = leadLaneData.size
)

/**
 * Does the same for the multi-lead page, which carries the list of lead names instead of a lead
 * count.
 */
@OptIn(ExperimentalUuidApi::class)
fun WaveformChartPage.Parallel.toEcgReportViewPageParallel(
    pageId: Uuid,
    downSampledAbsoluteIndexes: IntRange
) = EcgReportViewPage.Waveform.Parallel(
    pageId = pageId,
    leads = leadNames,
    absoluteIndexes = downSampledAbsoluteIndexes,
    gain = EcgGain.parse(gain),
    speed = EcgSpeed.parse(speed),
    pageOrientation = pageOrientation,
    duration = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency)
)

/**
 * Both HRV page versions map to one view type. Only the histogram step differs: V1 converts it
 * with toInt, while V2 passes it through as is. The raw absolute range is kept as given.
 */
@OptIn(ExperimentalUuidApi::class)
fun HrvPage.toEcgReportViewPageHrv(
    pageId: Uuid,
    absoluteIndexes: IntRange,
    downSampledAbsoluteIndexes: IntRange,
    chartSamplingFrequency: Float
) = when (val page = this) {
    is HrvPage.V1 -> EcgReportViewPage.Hrv(
        pageId = pageId,
        absoluteIndexes = absoluteIndexes,
        histogramStepMillis = page.histogramChart.step.toInt(),
        duration = downSampledAbsoluteIndexes.toIntervalString(chartSamplingFrequency),
        intervalMin = page.hrvChart.minHeartRate.value.toInt(),
        intervalAverage = page.hrvChart.meanHeartRate.value.toInt(),
        intervalMax = page.hrvChart.maxHeartRate.value.toInt()
    )

    is HrvPage.V2 -> EcgReportViewPage.Hrv(
        pageId = pageId,
        absoluteIndexes = absoluteIndexes,
        histogramStepMillis = page.histogramChart.step,
        duration = downSampledAbsoluteIndexes.toIntervalString(chartSamplingFrequency),
        intervalMin = page.hrvChart.minHeartRate.value.toInt(),
        intervalAverage = page.hrvChart.meanHeartRate.value.toInt(),
        intervalMax = page.hrvChart.maxHeartRate.value.toInt()
    )
}
