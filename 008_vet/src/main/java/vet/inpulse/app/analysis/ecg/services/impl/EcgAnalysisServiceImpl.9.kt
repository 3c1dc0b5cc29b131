package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

class EcgAnalysisServiceImpl(
    val analysisId: Uuid,
    internal val reportPdfService: EcgReportPdfManager,
    private val scope: CoroutineScope,
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {

    // region :: Public functions
    // region :: Holter PDF

    override fun generateEcgReportMiniholterPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ) {
        // Returns without building a page when record info or the lead's chart data is not yet
        // available; the caller gets no signal.
        val recordInfos = ecgAnalysisRecordInfo.value ?: return
        val waveformData: WaveformData.Static = chartData.value[lead] ?: return
        // Record info and waveform are captured before launching, but sampling frequency, Cabrera
        // setting and filter preset are read when the coroutine runs.
        scope.launch {
            val chartSamplingFrequency = (waveformsInfos.value).chartSamplingFrequency

            // Only the upper end is clamped to the stored samples. For example, range 100..599
            // over 400 samples yields indices 100..399, which is 300 values.
            val leadData = waveformData.data.storage.asList().subList(
                fromIndex = downSampledAbsoluteIndexes.first,
                toIndex = (downSampledAbsoluteIndexes.last + 1).coerceAtMost(waveformData.data.storage.size),
            )

            // Separator positions relative to the start of the selected range
            val waveformSeparators = waveformData.markers.filterIsInstance<MarkerData.Line>()
                .filter {
                    // A line marker at 250 with range start 100 becomes separator 150.
                    it.index in downSampledAbsoluteIndexes
                }
                .map { it.index - downSampledAbsoluteIndexes.first }

            // Results go to MiniholterPdfCollector rather than back to the caller.
            reportPdfService.buildMiniHolterWaveformChartPagePdf(
                analysisId,
                lead = lead.displayName(hasCabrera = preferencesViewModel.useCabreraSystem.value),
                speed = speed,
                gain = gain,
                leadData = leadData,
                samplingFrequency = chartSamplingFrequency,
                ecgAnalysisRecordInfos = recordInfos,
                separatorIndexes = waveformSeparators,
                filtersPipeline = filterPreset.value.pipeline.toFilterPipeline(),
                chartLines = chartLines,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                orientation = orientation,
                pageId = pageId,
            ).collect(MiniholterPdfCollector(this@EcgAnalysisServiceImpl))
        }
    }

    // endregion
    // endregion
}
