/*
 * Builds ECG report PDF pages from a chosen range of downsampled chart samples, either one lead
 * (miniholter) or several leads side by side (parallel). Each method reads record info and chart
 * data synchronously and returns early if either is missing. It then launches a coroutine on the
 * injected scope. That coroutine slices the samples, turns line markers into positions relative to
 * the range, and passes everything with the current filter pipeline to the PDF service. The
 * resulting flow is collected by a collector that is given this service.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * The scope owns every launched report job, and useCabreraSystem decides how leads are named and,
 * for parallel pages, ordered.
 */
class EcgAnalysisServiceImpl(
    private val reportPdfService: EcgReportPdfService,
    private val scope: CoroutineScope,
    private val useCabreraSystem: StateFlow<Boolean>,
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {

    override fun addEcgReportMiniholterDataFromIndexes(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        page: Int
    ) {
        // Without record info nothing is launched and the call silently does nothing.
        val recordInfos = this.getEcgAnalysisRecordInfo().value ?: return
        val chartData = this.getChartData().value
        val waveform = chartData[lead] ?: return
        // The storage reference is taken before launching, from the chart data present at call
        // time.
        val data = waveform.data.storage
        scope.launch {
            // Sampling frequency is read inside the coroutine, so it reflects the state when the
            // job runs, not when the call was made.
            val samplingFrequency = this@EcgAnalysisServiceImpl.getWaveformsInfos().value.chartSamplingFrequency
            // IntRange is inclusive, hence last + 1: a range 100..199 yields 100 samples. The
            // range must lie inside the storage, otherwise subList throws inside the coroutine.
            val data = data
                .asList()
                .subList(downSampledAbsoluteIndexes.first, downSampledAbsoluteIndexes.last + 1)
                .toFloatArray()
            // Separator positions relative to the start of the selected range
            val lineSeparators = waveform.markers
                .filterIsInstance<MarkerData.Line>()
                .filter { it.index in downSampledAbsoluteIndexes }
                .map { it.index - downSampledAbsoluteIndexes.first }
            // The lead name is passed positionally and uses the Cabrera setting as read at this
            // moment.
            reportPdfService.addMiniHolterPageAndBuildPdf(
                absoluteIndexes = downSampledAbsoluteIndexes,
                lead.displayName(this@EcgAnalysisServiceImpl.useCabreraSystem.value),
                speed = speed,
                gain = gain,
                data = data,
                samplingFrequency = samplingFrequency,
                infos = recordInfos,
                lineSeparators = lineSeparators,
                pipeline = this@EcgAnalysisServiceImpl.getFilterPreset().value.pipeline.toFilterPipeline(),
                channelCount = chartLines,
                pageOrientation = orientation,
                pageNumber = page,
            ).collect(MiniholterReportCollector(this@EcgAnalysisServiceImpl))
        }
    }

    override fun addEcgReportParallelDataFromIndexes(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        page: Int
    ) {
        // As in the miniholter path, missing record info ends the call before any work is
        // launched.
        val recordInfos = this.getEcgAnalysisRecordInfo().value ?: return
        val chartData = this.getChartData().value.filterKeys { it in leads }
        // Returns early when none of the requested leads have chart data, so the first() call
        // below cannot fail on an empty map.
        if (chartData.isEmpty()) return
        // Read once so that channel ordering and display names use the same setting even if the
        // flow changes while the job runs.
        val cabrera = useCabreraSystem.value
        scope.launch {
            val samplingFrequency = this@EcgAnalysisServiceImpl.getWaveformsInfos().value.chartSamplingFrequency
            // Every channel is cut to the same range, so all channels have equal length.
            val channelsData = chartData.toList().sortedBy(cabrera).map { (lead, waveform) ->
                lead.displayName(cabrera) to waveform.data.storage
                    .asList()
                    .subList(downSampledAbsoluteIndexes.first, downSampledAbsoluteIndexes.last + 1)
                    .toFloatArray()
            }
            // Separators are taken from the first selected lead, relative to the start of the range
            val lineSeparators = chartData.values
                .first()
                .markers
                .filterIsInstance<MarkerData.Line>()
                .filter { it.index in downSampledAbsoluteIndexes }
                .map { it.index - downSampledAbsoluteIndexes.first }
            // Unlike the miniholter page, no channel count is passed, because the channel count
            // here comes from channelsData.
            reportPdfService.addParallelPageAndBuildPdf(
                absoluteIndexes = downSampledAbsoluteIndexes,
                speed = speed,
                gain = gain,
                samplingFrequency = samplingFrequency,
                channelsData = channelsData,
                infos = recordInfos,
                lineSeparators = lineSeparators,
                pipeline = this@EcgAnalysisServiceImpl.getFilterPreset().value.pipeline.toFilterPipeline(),
                pageOrientation = orientation,
                pageNumber = page
            ).collect(ParallelReportCollector(this@EcgAnalysisServiceImpl))
        }
    }

}
