package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

internal class EcgAnalysisServiceImpl(
    override val analysisId: Uuid,
    private val reportPdfService: EcgReportPdfManager
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>, KoinComponent {
    /**
     * SupervisorJob keeps one failed page generation from cancelling the other pages launched on
     * this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val parallelWaveformChartPdfCollector =
        object : FlowCollector<Pair<PdfPageInfos, EcgReportPdfGenerationProgress>> {
            override suspend fun emit(value: Pair<PdfPageInfos, EcgReportPdfGenerationProgress>) {
                // Intermediate progress values are ignored, so listeners hear about a page only
                // once it finishes or fails.
                when (value.second) {
                    is EcgReportPdfGenerationProgress.Error -> {
                        Error("Error during pdf page group $analysisId generation: ${value.second}").printStackTrace()
                        // The failure carries the progress error's cause, not the Error built for
                        // the stack trace above.
                        notifyListeners(EcgAnalysisHandlerNotification.ParallelWaveformChartPagePdfCreated(Result.failure((value.second as EcgReportPdfGenerationProgress.Error).cause)))
                    }

                    is EcgReportPdfGenerationProgress.Finished -> {
                        notifyListeners(EcgAnalysisHandlerNotification.ParallelWaveformChartPagePdfCreated(Result.success(value.first)))
                    }

                    else -> {}
                }
            }
        }

    override fun generateEcgReportParallelPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        pageId: Uuid
    ) {
        // Without record info the call returns silently and no notification is sent for this
        // pageId.
        val info = ecgAnalysisRecordInfo.value ?: return
        // The lead data and the Cabrera setting are read at call time, before launching. The
        // sampling frequency is read later, inside the coroutine.
        val waveformData = chartData.value.filterKeys { it in leads }
        val useCabreraSystem = preferencesViewModel.useCabreraSystem.value
        scope.launch {
            val chartSamplingFrequency = waveformsInfos.value.chartSamplingFrequency
            val leadsData =
                sortedBy(waveformData.toList(), useCabreraSystem).map { (lead, waveform) ->
                    val lastIndexExclusive =
                        (downSampledAbsoluteIndexes.last + 1).coerceAtMost(waveform.data.storage.size)
                    displayName(lead, useCabreraSystem) to
                            waveform.data.storage.asList()
                                .subList(downSampledAbsoluteIndexes.first, lastIndexExclusive)
                }
            // Separators come from the first selected lead's line markers only. They are shifted
            // to page-relative positions, e.g. a marker at 250 on a page starting at 200 gives 50.
            val waveformSeparators = waveformData.values.first().markers
                .filterIsInstance<MarkerData.Line>()
                .filter { it.index in downSampledAbsoluteIndexes }
                .map { it.index - downSampledAbsoluteIndexes.first }
            val analysisFiltersPreset = filterPreset.value.pipeline.toFilterPipeline()
            reportPdfService.buildParallelWaveformChartPagePdf(
                analysisId = analysisId,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                speed = speed,
                gain = gain,
                waveformsFrequency = chartSamplingFrequency,
                values = leadsData,
                info = info,
                waveformSeparatorsPosition = waveformSeparators,
                analysisFiltersPreset = analysisFiltersPreset,
                orientation = orientation,
                pageId = pageId
            ).collect(parallelWaveformChartPdfCollector)
        }
    }

    private val hrvPageCollector =
        object : FlowCollector<Pair<PdfPageInfos, EcgReportPdfGenerationProgress>> {
            override suspend fun emit(value: Pair<PdfPageInfos, EcgReportPdfGenerationProgress>) {
                when (value.second) {
                    is EcgReportPdfGenerationProgress.Error -> {
                        Error("Error during pdf page group $analysisId generation: ${value.second}").printStackTrace()
                        notifyListeners(EcgAnalysisHandlerNotification.HrvPagePdfCreated(Result.failure((value.second as EcgReportPdfGenerationProgress.Error).cause)))
                    }

                    is EcgReportPdfGenerationProgress.Finished -> {
                        notifyListeners(EcgAnalysisHandlerNotification.HrvPagePdfCreated(Result.success(value.first)))
                    }

                    else -> {}
                }
            }
        }

    override fun generateEcgReportHrvPdfPage(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        pageId: Uuid
    ) {
        val info = ecgAnalysisRecordInfo.value ?: return
        val wInfos = waveformsInfos.value
        // With no waveform files the HRV page is skipped and no notification is sent.
        if (wInfos.waveformsSizes.isEmpty()) return
        scope.launch {
            // The HRV lists are matched by position to absoluteStartIndexes, so list i must belong
            // to waveform file i. Each R index is made absolute with that file's start and kept
            // only if it lies on this page.
            val hrvData = hrvData.value.mapIndexed { index, hrv ->
                // Récupérer le premier noeud de l'index absolu de début du fichier pour récupérer la correspondance de l'index des r des hrv
                val waveformAbsoluteFirstIndex = wInfos.absoluteStartIndexes[index].toInt()
                hrv.filter { hrvValue ->
                    val hrvAbsoluteIndex = convertRelativeIndexToAbsoluteIndex(
                        fileAbsoluteStartIndex = waveformAbsoluteFirstIndex,
                        relativeIndex = hrvValue.rIndex
                    )


                    hrvAbsoluteIndex in absoluteIndexes
                }
            }
            reportPdfService.buildHrvPagePdf(
                analysisId = analysisId,
                absoluteIndexes = absoluteIndexes,
                hrvData = hrvData,
                histogramStep = histogramStep,
                minimumHeartRate = minimumHeartRate,
                meanHeartRate = meanHeartRate,
                maximumHeartRate = maximumHeartRate,
                info = info,
                waveformsInfos = wInfos,
                pageId = pageId

            ).collect(hrvPageCollector)
        }
    }

}
