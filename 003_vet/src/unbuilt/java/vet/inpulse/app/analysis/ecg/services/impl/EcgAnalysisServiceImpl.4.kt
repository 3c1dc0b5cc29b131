/*
 * Holds the working state of one ECG analysis as state flows, derives R-peak indexes and
 * heart-rate points from the chart data, answers whether a selection crosses waveforms or existing
 * morphology analyses, and assembles everything into a report on save. Every derived flow is bound
 * to one coroutine scope that lives until finishAnalysis cancels it. The eager flows collect from
 * construction, while rIndexes and hrvData compute only while something collects them.
 * saveAnalysis reads the current value of each flow one by one, so the report reflects whatever
 * the flows hold at that moment rather than a single atomic snapshot.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharingStarted.Companion.WhileSubscribed
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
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
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.phraseBank.PhraseBankAnalyticsType
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.Logger
import vet.inpulse.shared.log.LoggerInterface

/**
 * Notification calls are delegated to the producer passed in, which is a fresh
 * DefaultNotificationProducer unless the caller supplies one; Koin supplies the injected
 * collaborators below.
 */
class EcgAnalysisServiceImpl(
    override val analysisId: Uuid,
    private val ecgReportPdfService: EcgReportPdfService,
    override val ecgAnalysisRepository: EcgAnalysisRepository,
    private val knownSpecies: KnownSpecies,
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification> = DefaultNotificationProducer(),
    ) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer,
    KoinComponent {

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Default runs the stateIn collectors off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * These Koin injections resolve lazily, but staticData and userPhraseBankHandler are read by
     * property initializers further down, so those two must be resolvable when the object is
     * constructed.
     */
    internal val stringsRepository by inject<StringsRepository>()
    internal val preferencesViewModel by inject<AppPreferences>()
    internal val resourceOpener by inject<ResourceOpener>()
    internal val staticData by inject<StaticDataDBConnector>()
    internal val appSettings by inject<InpulseSettings>()
    private val userPhraseBankHandler by inject<UserPhraseBankHandler>()

    internal val logger: LoggerInterface = Logger.withTag("EcgAnalysisServiceImpl:$analysisId")
    /**
     * After this the scope is cancelled, so the stateIn flows stop updating and cannot be
     * restarted; the instance is not meant to be used again.
     */
    override fun finishAnalysis() {
        logger.d { "Finishing analysis; analysisId = $analysisId" }
        scope.cancel()
    }


    /**
     * Without a selected cardiologist this returns LaudistIsEmpty and never reaches the
     * repository; otherwise the repository's result is returned as-is.
     */
    override suspend fun saveAnalysis(): SaveEcgReportResult {
        logger.d { "Saving analysis; analysisId = $analysisId" }
        return if (laudist.value == null) SaveEcgReportResult.Error.LaudistIsEmpty else {
            val waveformsInfos = waveformsInfos.value
            // The whole recording becomes a single rhythm element with id 1. Because rIndexes uses
            // WhileSubscribed, its value here is only current if something has been collecting it;
            // otherwise it may still be the initial empty list.
            val rhythmAnalysis = EcgRhythmAnalysis.V1(
                elements =
                    listOf(
                        EcgRhythmAnalysis.Element.V1(
                            id = 1,
                            indexes = rIndexes.value,
                            meanHearRate = hrvMeanHeartRate.value,
                            minimumHearRate = hrvMinimumHeartRate.value,
                            maximumHearRate = hrvMaximumHeartRate.value,
                            leads = listOf(hrvSelectedLead.value),
                            comment = emptyList(),
                        )
                    ),
            )
            val morphologyAnalysisList =
                morphologyAnalysesManagers.value.toEcgMorphologyAnalysisList()

            val chartPages =
                ecgReportPages.value.toEcgReportChartPageList(
                    chartData.value,
                    waveformsInfos
                )

            val waveformsMetadata = waveformsInfos.toWaveformMetadataList()

            // complexParameters follows the iteration order of the selected-parameters map, and
            // the filter pipeline comes from whichever preset is selected at save time.
            val analysis = EcgAnalysis.V1(
                reportId = ecgAnalysisRepository.reportId,
                rhythmAnalysis = rhythmAnalysis,
                morphologyAnalysis = morphologyAnalysisList,
                complexParameters = ecgReportSelectedParameters.value.values.toList(),
                chartData = chartPages,
                comment = ecgReportComments.value,
                conclusion = ecgReportConclusion.value,
                waveformsMetadata = waveformsMetadata,
                filterPipeline = filterPreset.value.pipeline.toFilterPipeline()
            )

            // Comments and conclusion are stored both here and inside the analysis. Every save
            // writes an unapproved report stamped with the current time.
            val reportToSave = EcgReport(
                recordId = ecgAnalysisRepository.recordId,
                analysisDate = ecgReportDate.value,
                laudistId = laudist.value?.id,
                medicalConclusion = ecgReportConclusion.value,
                medicalComment = ecgReportComments.value,
                analysis = analysis,
                reportId = ecgAnalysisRepository.reportId,
                isApproved = false,
                lastEdit = nowUtc(),
                0L,
                null,
                null,
            )

            ecgAnalysisRepository.saveEcgReport(reportToSave)
        }
    }

    /**
     * Captured once when the service is built; saveAnalysis uses it as the analysis date.
     */
    private val ecgReportDate = MutableStateFlow(nowUtc())

    override val ecgAnalysisRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos?> = MutableStateFlow(null)
    override val laudist: MutableStateFlow<Cardiologist?> = MutableStateFlow(null)
    override val chartData = MutableStateFlow<Map<EcgLead, WaveformData.Static>>(emptyMap())
    override val waveformsInfos = MutableStateFlow(AnalysisWaveformsInfos())
    override val state: MutableStateFlow<EcgAnalysisState> = MutableStateFlow(EcgAnalysisState.Loading)
    override val ecgReportPdfState = MutableStateFlow<EcgReportPdfState>(EcgReportPdfState.Default)
    override val morphologyAnalysisState = MutableStateFlow<EcgMorphologyAnalysisState>(EcgMorphologyAnalysisState.Working)

    /**
     * Replacing the persistent map with an updated copy gives the StateFlow a new, unequal value,
     * so collectors see each change.
     */
    override val morphologyAnalysesManagers =
        MutableStateFlow(persistentMapOf<Int, EcgMorphologyAnalysisManager>())

    override val selectedMorphologyAnalysisManager = MutableStateFlow(
        value = EcgMorphologyAnalysisManager(
            amplitudeSearchRange = 10,
            defaultWaveSearchRange = 10,
            rPeakThreshold = 2,
            indexPadding = 3,
        )
    )

    /**
     * An empty map of managers returns false. Both ends of each manager's range are inclusive, so
     * an index equal to the first or last converted index counts as covered.
     */
    override fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean {
        // Each manager's relativeIndexes are shifted by its waveform's absolute start index before
        // absoluteIndex is compared with them.
        return morphologyAnalysesManagers.value.values.any { manager ->
            val startIndex = waveformsInfos.value.absoluteStartIndexes[manager.waveformIndex]
            absoluteIndex in convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.first)..
                convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.last)
        }
    }


    override val reportAnalysisFavoriteParameters =
        staticData.getAnalysisFavoriteParameters(knownSpecies)
            .map {
                // If two favorites share a lead, associate keeps the last one for that lead.
                it.associate { fav -> fav.lead to fav.parameters.map { it.kClass } }
            }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = emptyMap(),
            )

    override val reportPhraseBankList = userPhraseBankHandler.getActualPhraseBankItems(
        analyticsType = PhraseBankAnalyticsType.Ecg,
    ).stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList(),
    )

    override val hrvSelectedLead = MutableStateFlow(
        value = EcgLead.DEFAULT_SELECTED_LEAD
    )

    /**
     * Starts with a placeholder selection covering absolute indexes 0 to 1.
     */
    override val hrvSelectionAbsoluteIndexes = MutableStateFlow(IntRange(0, 1))

    /**
     * The three heart-rate values stay at 0 until something sets them, and saveAnalysis stores
     * them unchanged.
     */
    override val hrvMinimumHeartRate = MutableStateFlow(0)
    override val hrvMeanHeartRate = MutableStateFlow(0)
    override val hrvMaximumHeartRate = MutableStateFlow(0)


    /**
     * mapLatest abandons an unfinished peak search when new chart data arrives. The lead keys are
     * dropped, so each row's position follows the iteration order of the chartData map.
     */
    override val rIndexes = chartData
        .mapLatest { chartDataMap ->
            chartDataMap
                .mapValues { (lead, waveform) -> waveform.findRPeaks(lead) }
                .values
                .toList()
        }
        .flowOn(Dispatchers.Default)
        .stateIn(scope, WhileSubscribed(), listOf())

    // Instantaneous heart rate (bpm) from the interval between consecutive R peaks
    override val hrvData = rIndexes.mapLatest { rIndexes ->
        rIndexes.map { row ->
            row.mapIndexed { index, rIndex ->
                if (index == 0) null
                else HrvPoint(
                    x = rIndex,
                    y = (60 * SPLINE_SAMPLING_RATE) / (rIndex - row[index - 1]).toFloat()
                )
            }.filterNotNull()
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(scope, WhileSubscribed(), listOf())


    override val ecgDataType =
        MutableStateFlow<EcgDataType>(EcgDataType.Eleven())


    override val recordLeads = MutableStateFlow<Set<EcgLead>>(emptySet())

    /**
     * Only the preset's pipeline is kept in the saved analysis.
     */
    override val filterPreset = MutableStateFlow(EcgAnalysisFiltersPreset.Default)
    override val electrodeInversionCorrections = MutableStateFlow<List<ElectrodeInversionCorrectionType>>(emptyList())

    override val ecgReportComments = MutableStateFlow("")
    override val ecgReportConclusion = MutableStateFlow("")
    /**
     * Keys are Ints, and on save only the values are kept, in map order.
     */
    override val ecgReportSelectedParameters: MutableStateFlow<PersistentMap<Int, EcgReportParameter>> =
        MutableStateFlow(persistentMapOf())

    override val ecgReportPages = MutableStateFlow(emptyList<EcgReportPageViewState>())

    /**
     * Only the two endpoints are located, and the result is true when they fall in different
     * waveforms. A selection that starts and ends in the same waveform returns false.
     */
    override fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean {

        val waveformsSizes = waveformsInfos.value.waveformsSizes

        val first = findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.first)

        val last = findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.last)

        return first.listIndex != last.listIndex
    }

    /**
     * The overlap test is strict on both sides, so merely touching a manager's range is not an
     * overlap. For a manager spanning absolute 100..200, the selection 200..300 gives 300 > 100
     * but not 200 > 200, so the result is false, while 150..250 overlaps.
     * hasMorphologyAnalysisToIndex, by contrast, treats index 200 as covered.
     */
    override fun selectionIsOverlappingManagers(absoluteIndexes: IntRange) =
        with(waveformsInfos.value) {
            morphologyAnalysesManagers.value.values.any {
                // Relative indexes are converted to absolute indexes through the start index of
                // the manager's waveform, so managers from different waveforms can be compared on
                // one axis.
                val waveformAbsoluteStartIndex = absoluteStartIndexes[it.waveformIndex]
                val firstAbsoluteIndex = convertRelativeIndexToAbsoluteIndex(
                    waveformAbsoluteStartIndex,
                    it.relativeIndexes.first
                )
                val lastAbsoluteIndex = convertRelativeIndexToAbsoluteIndex(
                    waveformAbsoluteStartIndex,
                    it.relativeIndexes.last
                )

                absoluteIndexes.last > firstAbsoluteIndex && lastAbsoluteIndex > absoluteIndexes.first
            }
        }

}
