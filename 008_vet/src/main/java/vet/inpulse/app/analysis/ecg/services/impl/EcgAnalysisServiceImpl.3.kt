package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.toEcgMorphologyAnalysisList
import vet.inpulse.app.analysis.ecg.utils.toEcgReportChartPageList
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.LoggerInterface

class EcgAnalysisServiceImpl(
    override val analysisId: Uuid,
    pdfManager: EcgReportPdfManager,
    override val ecgAnalysisRepository: EcgAnalysisRepository,
    species: KnownSpecies,
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification> = DefaultNotificationProducer(),
) :
    EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer,
    KoinComponent {
    /**
     * Reading any of these lateinit flows before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var ecgReportComments: MutableStateFlow<String>
    override lateinit var ecgReportConclusion: MutableStateFlow<String>
    override lateinit var ecgReportSelectedParameters: MutableStateFlow<PersistentMap<Int, EcgReportParameter>>
    private lateinit var ecgReportDate: MutableStateFlow<Long>
    override lateinit var ecgReportPdfPageStates: MutableStateFlow<PersistentList<EcgReportPagePdfState>>
    override lateinit var loadedPdfOrder: MutableStateFlow<List<Uuid>>


    /**
     * This cancels every coroutine launched in scope. Work still running for this analysis stops
     * here.
     */
    override fun finishAnalysis() {
        logger.d { "Finishing analysis; analysisId = $analysisId" }
        scope.cancel()
    }

    override suspend fun saveAnalysis(pdfPagesOrder: Set<Uuid>): SaveEcgReportResult {
        logger.d { "Saving analysis; analysisId = $analysisId" }

        // A report with no cardiologist is rejected before any analysis is built, so nothing
        // reaches the repository.
        if (laudist.value == null) {
            return SaveEcgReportResult.Error.LaudistIsEmpty
        }

        // The value is read once, so the chart pages and the waveform metadata are built from the
        // same snapshot even if the flow changes meanwhile.
        val waveformsInfos = waveformsInfos.value


        // The rhythm analysis holds a single element covering only the HRV-selected lead, and it
        // never carries arrhythmias.
        val analysis =
            EcgAnalysis.V1(
                ecgAnalysisRepository.reportId,

                rhythmAnalysis = EcgRhythmAnalysis.V1(listOf(
                    EcgRhythmAnalysis.Element.V1(
                        numberOfElectrodes = 1,
                        rIndexes = rIndexes.value,
                        meanHeartRate = hrvMeanHeartRate.value,
                        minimumHeartRate = hrvMinimumHeartRate.value,
                        maximumHeartRate = hrvMaximumHeartRate.value,
                        analyzedLeads = listOf(hrvSelectedLead.value),
                        arrhythmias = emptyList()
                    )
                )),

                morphologyAnalysis = morphologyAnalysesManagers.value.toEcgMorphologyAnalysisList(),

                parameters = ecgReportSelectedParameters.value.values.toList(),

                chartPages = ecgReportPdfPageStates.value.ordered(
                    order = pdfPagesOrder,
                ).toEcgReportChartPageList(
                    chartData = chartData.value,
                    waveformsInfos = waveformsInfos,
                ),
                comments = ecgReportComments.value,
                conclusion = ecgReportConclusion.value,

                waveformMetadata = waveformsInfos.toWaveformMetadataList(),

                filterPipeline = filterPreset.value.pipeline.toFilterPipeline(),
            )


        // The same reportId is used for both the report and its embedded analysis. The conclusion
        // and comments are stored in both places.
        val report =
            EcgReport(
                ecgAnalysisRepository.recordId,
                ecgReportDate.value,
                laudist.value?.id,
                ecgReportConclusion.value,
                ecgReportComments.value,
                analysis,
                ecgAnalysisRepository.reportId,
                false,
                nowUtc(),
                0L,
                null,
                null,
            )

        return ecgAnalysisRepository.saveEcgReport(ecgReport = report)
    }

    // Sorts the pages by the position of their id in the given order
    private fun List<EcgReportPagePdfState>.ordered(order: Set<Uuid>): List<EcgReportPagePdfState> {
        // The position of each id comes from the set's iteration order, so the caller's set must
        // iterate in the intended page order.
        val orderWithIndex = order.withIndex()

        // Pages whose id is not in the order get a null key, and sortedBy puts nulls first.
        // Because the sort is stable, those pages keep their relative order. For example, order
        // {b, a} and pages [a, b, c] give [c, b, a].
        return this
            .sortedBy { page -> orderWithIndex.firstOrNull { it.value == page.id }?.index }
    }

    /**
     * Koin resolves these lazily, on first access, not at construction.
     */
    private val preferencesViewModel: AppPreferences by inject()
    private val stringsRepository: StringsRepository by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()
    private val userPhraseBankHandler: UserPhraseBankHandler by inject()

    internal lateinit var logger: LoggerInterface

    private lateinit var scope: CoroutineScope

    override lateinit var ecgAnalysisRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos>
    override lateinit var laudist: MutableStateFlow<Cardiologist>
    override lateinit var chartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>>
    override lateinit var waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos>
    override lateinit var state: MutableStateFlow<EcgAnalysisState>
    override lateinit var ecgReportPdfState: MutableStateFlow<EcgReportPdfState>

    override lateinit var morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState>
    override lateinit var morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>
    override lateinit var selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager>
    override lateinit var reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>
    override lateinit var reportPhraseBankList: StateFlow<List<PhraseBankItem>>

    override lateinit var hrvSelectedLead: MutableStateFlow<EcgLead>
    override lateinit var hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange>
    override lateinit var hrvMinimumHeartRate: MutableStateFlow<Int>
    override lateinit var hrvMeanHeartRate: MutableStateFlow<Int>
    override lateinit var hrvMaximumHeartRate: MutableStateFlow<Int>
    override lateinit var rIndexes: StateFlow<List<List<Int>>>
    override lateinit var hrvData: StateFlow<List<List<HrvPoint>>>

    override lateinit var ecgDataType: MutableStateFlow<EcgDataType>
    override lateinit var recordLeads: MutableStateFlow<Set<EcgLead>>
    override lateinit var filterPreset: MutableStateFlow<EcgAnalysisFiltersPreset>
    override lateinit var electrodeInversionCorrections: MutableStateFlow<List<ElectrodeInversionCorrectionType>>

    /**
     * Both ends are inclusive. The result is true as soon as one manager matches and false when
     * there are no managers.
     */
    override fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean {
        return morphologyAnalysesManagers.value.values.any { manager ->
            val startIndex = manager.relativeIndexes.first
            val endIndex = manager.relativeIndexes.last

            absoluteIndex in startIndex .. endIndex
        }
    }

    /**
     * A selection spans several waveforms when its first and last indexes fall in different
     * waveforms. Indexes in between are not checked.
     */
    override fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean {
        val waveformData = waveformsInfos.value.waveformsSizes
        val firstWaveformData = findWaveformIndexAndRelativeIndex(waveformData, absoluteIndexes.first)
        val secondWaveformData = findWaveformIndexAndRelativeIndex(waveformData, absoluteIndexes.last)

        return firstWaveformData.listIndex != secondWaveformData.listIndex
    }

    /**
     * Overlap is strict, so ranges that only touch do not count. For example, selection 10..20
     * against a manager at 20..30 gives 20 > 20, which is false.
     */
    override fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean {
        val waveformsInfos = waveformsInfos.value
        return morphologyAnalysesManagers.value.values.any { manager ->
            val startIndex = waveformsInfos.absoluteStartIndexes[manager.waveformIndex].toInt()
            val managerStartIndex = convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.first)
            val managerEndIndex = convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.last)

            absoluteIndexes.last > managerStartIndex &&
                managerEndIndex > absoluteIndexes.first
        }
    }

    /**
     * R indexes from every waveform are mapped to absolute positions and then counted within the
     * inclusive selection. An empty rIndexes gives 0.
     */
    override fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int {
        val startIndex = absoluteIndexes.first
        val endIndex = absoluteIndexes.last

        val rAbsoluteIndexes = rIndexes.value.convertToAbsoluteIndexes(
            waveformsInfos.value.absoluteStartIndexes
        )

        return rAbsoluteIndexes.count { rIndex -> rIndex in startIndex .. endIndex }
    }
}
