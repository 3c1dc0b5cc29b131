package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.roundToInt
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.utils.toEcgMorphologyAnalysisManagersMap
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.convertToAnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.toEcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.LoggerInterface
import kotlinx.coroutines.Job
import kotlin.ranges.IntRange
import kotlinx.coroutines.cancel
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.utils.toEcgMorphologyAnalysisList
import vet.inpulse.app.analysis.ecg.utils.toEcgReportChartPageList
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.signalprocessing.math_utils.Averages
import vet.inpulse.math.asData
import vet.inpulse.math.linearInterpolate
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.MorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.upSampledIndexes
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.shared.utils.childSupervisorScope
import vet.inpulse.app.shared.utils.findZeroCrossingIndices
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.math.diff
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import vet.inpulse.app.shared.analysis.ecg.data.ecgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import kotlinx.coroutines.flow.collectLatest
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.collections.immutable.toPersistentList
import okio.Path
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.utils.parseOrNull
import kotlin.time.measureTimedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.util.calculateFftSize
import vet.inpulse.app.util.detectUtilityFrequency
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter
import vet.inpulse.miroza.core.util.EcgLeadCalculation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.app.shared.utils.getCabreraOrder
import vet.inpulse.app.shared.utils.getStandardOrder

class EcgAnalysisServiceImpl(
    override val analysisId: Uuid,
    internal val reportPdfService: EcgReportPdfManager,
    val ecgAnalysisRepository: EcgAnalysisRepository,
    internal val species: KnownSpecies,
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification>
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer,
    KoinComponent {

    /** Handles logging. */
    internal val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    /** A [CoroutineScope] tied to this analyzer’s lifetime. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)

    private val preferencesViewModel: AppPreferences by inject()
    private val stringsRepository: StringsRepository by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: AppSettings by inject()
    private val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        // Anything other than Authentication.Valid, including null, becomes null here and fails
        // the check below.
        val validAuth = get<AuthenticationManager>().currentAuthentication.value as? Authentication.Valid
        requireNotNull(validAuth) {
            "UserPhraseBankHandler requires a valid authentication to be initialized"
        }
        get<UserPhraseBankHandler> { parametersOf(validAuth.id) }
    }

    override val ecgAnalysisRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos?> =
        MutableStateFlow(null)
    override val laudist: MutableStateFlow<Cardiologist?> =
        MutableStateFlow(null)
    internal val filteredData: MutableStateFlow<List<Map<EcgLead, FloatArray>>> =
        MutableStateFlow(emptyList())
    internal val processedData: MutableStateFlow<List<AnalysisWaveform>> =
        MutableStateFlow(emptyList())
    override val chartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>> =
        MutableStateFlow(emptyMap<EcgLead, WaveformData.Static>())
    override val waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos> =
        MutableStateFlow(AnalysisWaveformsInfos(0f, emptyList()))
    override val state: MutableStateFlow<EcgAnalysisState> =
        MutableStateFlow<EcgAnalysisState>(EcgAnalysisState.Idle)
    override val ecgReportPdfState: MutableStateFlow<EcgReportPdfState?> =
        MutableStateFlow<EcgReportPdfState?>(null)
    override val morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState> =
        MutableStateFlow<EcgMorphologyAnalysisState>(EcgMorphologyAnalysisState.Idle)
    override val morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>> =
        MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>(
            persistentMapOf<Int, EcgMorphologyAnalysisManager>()
        )
    override val selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager?> =
        MutableStateFlow<EcgMorphologyAnalysisManager?>(null)
    /**
     * Reading this during construction forces injection of preferencesViewModel.
     */
    override val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>> =
        preferencesViewModel.ecgAnalysisReportFavoriteParameters

    /**
     * Building this during construction forces the lazy userPhraseBankHandler. Without a valid
     * authentication, requireNotNull throws IllegalArgumentException and construction fails.
     */
    override val reportPhraseBankList: StateFlow<List<PhraseBankItem>> = userPhraseBankHandler
        .phraseBank
        .map { it.toList() }
        .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = emptyList())
    private val _isHrvManuallyEdited: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val hrvSelectedLead: MutableStateFlow<EcgLead> =
        MutableStateFlow(EcgLead.D2)
    override val hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange?> =
        MutableStateFlow<IntRange?>(null)
    override val hrvMinimumHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    override val hrvMeanHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    override val hrvMaximumHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    private val _unsortedRIndexes: MutableStateFlow<List<List<Int>>> =
        MutableStateFlow(emptyList())
    /**
     * Indexes are sorted per waveform before use. Example: [[300, 100, 200]] becomes [[100, 200,
     * 300]].
     */
    override val rIndexes: StateFlow<List<List<Int>>> = _unsortedRIndexes
        .map { indexes -> indexes.map { it.sorted() } }
        .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = emptyList())

    /**
     * Recomputed whenever either the R indexes or the waveform infos change, starting eagerly with
     * an empty list.
     */
    override val hrvData: StateFlow<List<List<HrvPoint>>> =
        combine(rIndexes, waveformsInfos, ::hrvDataTransform).stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    override val ecgDataType: MutableStateFlow<EcgDataType?> =
        MutableStateFlow<EcgDataType?>(null)
    override val recordLeads: MutableStateFlow<Set<EcgLead>> = MutableStateFlow(emptySet())
    /**
     * Starts from the favorite preset; a saved report's filters replace it with a NoPreset
     * pipeline.
     */
    override val filterPreset: MutableStateFlow<EcgAnalysisFiltersPreset> =
        MutableStateFlow(
            preferencesViewModel.favoriteEcgAnalysisFiltersPreset.value
        )
    override val electrodeInversionCorrections: MutableStateFlow<List<ElectrodeInversionCorrectionType>> =
        MutableStateFlow<List<ElectrodeInversionCorrectionType>>(emptyList<ElectrodeInversionCorrectionType>())
    override val ecgReportComments: MutableStateFlow<String> = MutableStateFlow("")
    override val ecgReportConclusion: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * These two defaults, keyed 0 and 1, remain only if no saved analysis is loaded.
     */
    override val ecgReportSelectedParameters: MutableStateFlow<PersistentMap<Int, EcgReportParameter>> =
        MutableStateFlow<PersistentMap<Int, EcgReportParameter>>(
            persistentMapOf<Int, EcgReportParameter>(
                0 to EcgReportParameter.V1.Other(
                    OtherEcgReportParameterType.T_SYMMETRY, "NOT_SELECTED", null
                ), 1 to EcgReportParameter.V1.Other(
                    OtherEcgReportParameterType.T_POLARITY, "NOT_SELECTED", null
                )
            )
        )
    /**
     * Defaults to the current time and is replaced by the saved report's date when one loads.
     */
    private val ecgReportDate: MutableStateFlow<Long> = MutableStateFlow(nowUtc())
    override val ecgReportPdfPageStates: MutableStateFlow<PersistentList<EcgReportPagePdfState>> =
        MutableStateFlow<PersistentList<EcgReportPagePdfState>>(persistentListOf<EcgReportPagePdfState>())
    private val loadedPdfOrder: MutableStateFlow<List<Uuid>> = MutableStateFlow(emptyList())

    init {
        // The resolved instance is discarded; the call only makes Koin resolve the model early on
        // the computation dispatcher.
        scope.launch(AppDispatchers.computation) {
            logger.d { "Initializing AI Model" }
            get<EcgSegmentationModel>()
        }
        scope.launch {
            // Keeps loadedPdfOrder equal to the page ids in their current order.
            ecgReportPdfPageStates.collect { pageStates ->
                loadedPdfOrder.value = pageStates.map { it.id }
            }
        }
        scope.launch {
            logger.d { "Starting analysis; analysisId = $analysisId" }
            logger.d { "Loading data for recordId: ${ecgAnalysisRepository.recordId}" }
            state.value = EcgAnalysisState.LoadingData
            // A waveform load failure ends startup in the Error state, and nothing after this
            // runs.
            val ecgRecordData = ecgAnalysisRepository
                .loadEcgRecordData()
                .getOrElse {
                    logger.e(it) { "Failed to load waveforms data; recordId = ${ecgAnalysisRepository.recordId};" }
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgWaveformsData)
                    state.value = EcgAnalysisState.Error
                    return@launch
                }
            val rawData = ecgRecordData.waveformsData
            ecgDataType.value = ecgRecordData.ecgDataType
            val waveformMetadata = ecgRecordData.waveformsMetadata.convertToAnalysisWaveformMetadata()
            waveformsInfos.value = waveformMetadata
            // Filtering uses the preset current at this point, before a saved report can replace
            // it below.
            val filteredData = rawData.filterWaveforms(
                frequencies = waveformMetadata.samplingFrequencies,
                pipeline = filterPreset.value.pipeline
            )
            this@EcgAnalysisServiceImpl.filteredData.value = filteredData
            val processedData = filteredData.processWaveforms(
                corrections = electrodeInversionCorrections.value,
                reconstructPrecordialLeads = preferencesViewModel.useCabreraSystem.value,
                frequencies = waveformMetadata.samplingFrequencies,
                durations = waveformMetadata.waveformsSizes
            )
            this@EcgAnalysisServiceImpl.processedData.value = processedData

            logger.d { "Loading record infos; recordId = ${ecgAnalysisRepository.recordId}" }
            // A record info failure also ends startup, after the filtered and processed data were
            // already published.
            val ecgAnalysisRecordInfo = ecgAnalysisRepository
                .loadEcgAnalysisRecordInfo()
                .getOrElse { error ->
                    logger.e(error) { "Failed to load exam infos; recordId = ${ecgAnalysisRepository.recordId}" }
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgRecord)
                    state.value = EcgAnalysisState.Error
                    return@launch
                }
            this@EcgAnalysisServiceImpl.ecgAnalysisRecordInfo.value = ecgAnalysisRecordInfo

            logger.d { "Loading ecg report infos; reportId = ${ecgAnalysisRepository.reportId}" }
            // Stays null when the report fails to load, has no report, or has no analysis;
            // computeRIndexes then receives null.
            var rIndexes: List<List<Int>>? = null
            ecgAnalysisRepository
                .loadEcgReportAndCardio()
                .onSuccess { (ecgReport, cardio) ->
                    laudist.value = cardio
                    ecgReport?.let {
                        ecgReportComments.value = it.comments
                        ecgReportConclusion.value = it.conclusion
                        ecgReportDate.value = it.reportDate
                        when (it.analysis) {
                            is EcgAnalysis.V1 -> {
                                val analysis = it.analysis as EcgAnalysis.V1
                                val waveformsMetadata = analysis.waveforms.convertToAnalysisWaveformMetadata()
                                // Compares the record's metadata with the metadata saved in the
                                // report.
                                val waveformsInfoIsDifferent = waveformMetadata != waveformsMetadata
                                analysis.filters?.let { filters ->
                                    filterPreset.value = EcgAnalysisFiltersPreset.NoPreset(
                                        pipeline = filters.toEcgAnalysisFilterPipeline()
                                    )
                                }
                                // Load rhythm analysis and morphology analysis
                                val rhythmV1 = when (val rhythm = analysis.rhythmAnalysis) {
                                    is EcgRhythmAnalysis.V1 -> rhythm.list
                                }.firstOrNull() as? EcgRhythmAnalysis.Element.V1
                                // Saved rhythm values are restored only when the report's waveform
                                // metadata equals the record's. Otherwise the indexes, heart rates
                                // and lead keep their defaults and the indexes are recomputed.
                                if (rhythmV1 != null && !waveformsInfoIsDifferent) {
                                    rIndexes = rhythmV1
                                        .rIndexes
                                        .takeIf {
                                            // Saved R indexes are kept only if no waveform's last
                                            // saved index exceeds that waveform's size; otherwise
                                            // the whole list is dropped and recomputed below.
                                            // Example: sizes [5000, 3000] with last indexes [4990,
                                            // 3100] drops the list. An empty index list counts as
                                            // 0 and never exceeds.
                                            it.mapIndexed { w, i ->
                                                (i.lastOrNull() ?: 0) > waveformMetadata.waveformsSizes[w]
                                            }.none { exceeds -> exceeds }
                                        }
                                    // Set whenever a matching saved rhythm exists, even if its
                                    // indexes were just dropped by the bounds check.
                                    _isHrvManuallyEdited.value = true
                                    hrvMinimumHeartRate.value = rhythmV1.minFrequency.toInt()
                                    hrvMeanHeartRate.value = rhythmV1.meanFrequency.toInt()
                                    hrvMaximumHeartRate.value = rhythmV1.maxFrequency.toInt()
                                    // Falls back to D2 when the saved rhythm lists no leads.
                                    hrvSelectedLead.value = rhythmV1.selectedLeads.firstOrNull() ?: EcgLead.D2
                                }
                                if (rIndexes == null) {
                                    // Runs when no saved rhythm was usable. It reads
                                    // hrvSelectedLead after a saved lead may have replaced it
                                    // above. getValue throws NoSuchElementException if a waveform
                                    // lacks that lead.
                                    rIndexes = processedData.map { data ->
                                        calculateRIndexes(
                                            data.data.getValue(hrvSelectedLead.value),
                                            species.toSigProcSpecies(),
                                            data.samplingFrequency.roundToInt()
                                        )
                                    }
                                }
                                // rIndexes is non-null here, either restored or just computed.
                                val managers = analysis
                                    .morphologyAnalysis
                                    .toEcgMorphologyAnalysisManagersMap(
                                        rIndexes = rIndexes,
                                        waveformsInfos = waveformMetadata,
                                        coroutineScope = scope
                                    )
                                    .toPersistentMap()
                                this@EcgAnalysisServiceImpl.morphologyAnalysesManagers.value =
                                    managers
                                // The first manager becomes the selection, or null when the map is
                                // empty.
                                selectedMorphologyAnalysisManager.value = managers.values.firstOrNull()
                                // Load report parameters
                                this@EcgAnalysisServiceImpl.ecgReportSelectedParameters.value =
                                    analysis
                                        .reportParameters
                                        .mapIndexed { index, parameter -> index to parameter }
                                        .toMap()
                                        .toPersistentMap()
                                // A child coroutine, so report handling runs alongside the compute
                                // tasks launched below instead of delaying them.
                                launch {
                                    onEcgReportAnalysisLoaded(
                                        recordInfos = ecgAnalysisRecordInfo,
                                        ecgReport = it,
                                        laudist = cardio,
                                        data = processedData
                                    )
                                }
                            }

                            // A report with no analysis restores only comments, conclusion and
                            // date.
                            null -> {
                            }
                        }
                    }
                }
                .onFailure { error ->
                    logger.e(error) { "Failed to load ecg report; reportId = ${ecgAnalysisRepository.reportId}" }
                    // Unlike the loads above, a report failure only notifies. Startup continues
                    // with default report values and R indexes computed later.
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgReport)
                }

            // These start only after report loading, so they see the restored R indexes and filter
            // preset. All are children of this coroutine in the shared scope.
            launch(context = AppDispatchers.computation) { computeRawWaveforms(rawData, waveformMetadata) }
            launch(context = AppDispatchers.computation) { computeWaveformsInfo(waveformMetadata) }
            launch { computeRIndexes(waveformMetadata, rIndexes) }
            launch { computeWaveformsSizes(waveformMetadata) }
            launch { computeRecordInfo(ecgAnalysisRecordInfo) }
            launch { computeEcgReportState() }
            launch { computeWaveformsUpdate(waveformMetadata) }

        }
    }

// Lazily injected dependencies
    private lateinit var preferencesViewModelDelegate: Lazy<*>

/**
     * The star projection types each value as Any?, so callers must cast it. Nothing is resolved
     * until value is first read.
     */
    private lateinit var stringsRepositoryDelegate: Lazy<*>

private lateinit var resourceOpenerDelegate: Lazy<*>

private lateinit var appSettingsDelegate: Lazy<*>

private lateinit var userPhraseBankHandlerDelegate: Lazy<*>

/**
     * This is the only job held here, and it is null until one is assigned.
     */
    private var generateCoverPageJob: Job? = null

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

fun resample(
		data: FloatArray,
		resampleFactor: Float
	): FloatArray {
		val targetSize = (data.size * resampleFactor).roundToInt()
		return linearInterpolate(
			data.asData().toDoubleArray(),
			targetSize
		).map { it.toFloat() }.toFloatArray()
	}

fun averageComplexes(
		data: FloatArray,
		rIndexes: List<Int>
	): FloatArray {
		// Fewer than two R indexes returns the input unchanged.
		if (rIndexes.size < 2) return data

		val rIndexesSorted = rIndexes.sorted()

		// get base sizes of partials around R indexes
		val furthestLeftBase = rIndexesSorted.first()
		// Each window spans the first R index before its R and data.size minus the last R after
		// it, so the first window starts at 0, the last ends at data.size, and none overruns. E.g.
		// size 10 with R at 3 and 7 gives length 6.
		val furthestRightBase = data.size - rIndexesSorted.last()

		// cut partials
		val rIndexesPartials = rIndexesSorted.map { rIndex -> data.copyOfRange(
			fromIndex = rIndex - furthestLeftBase,
			toIndex = rIndex + furthestRightBase
		) }.toTypedArray()

		// sample-wise arithmetic mean across all partials
		val buffer = FloatArray(rIndexesPartials.size)
		val mean = FloatArray(furthestLeftBase + furthestRightBase)
		for (j in mean.indices) {
			rIndexesPartials.forEachIndexed { i, partial ->
				buffer[i] = partial[j]
			}
			mean[j] = Averages.getArithmeticMean(buffer)
		}

		return mean
	}

override fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    ): MorphologyAnalysisCreatorResult {
        // State goes to Creating before any check, and every return below first sets Finished, so
        // observers never stay stuck in Creating.
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Creating }
        // An empty selection is reported as the same too-short error as the duration check further
        // down.
        if (downSampledAbsoluteIndexes.isEmpty()) {
            val result =
                MorphologyAnalysisCreatorResult.Error.Segmentation(
                    SegmentationResult.Error.SignalTooShort(100)
                )

            morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result =
                        result
                )
            }
            return result
        }
        val waveformsInfos = waveformsInfos.value
        val waveformsSizes = waveformsInfos.waveformsSizes
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos
        )

        val waveformIndexAndRelativeIndexFirstIndex = findWaveformIndexAndRelativeIndex(
            waveformsSizes,
            absoluteIndexes.first
        )
        val waveformIndexAndRelativeIndexLastIndex = findWaveformIndexAndRelativeIndex(
            waveformsSizes,
            absoluteIndexes.last
        )
        val waveformIndex = waveformIndexAndRelativeIndexFirstIndex.listIndex
        // The first and last samples are located separately. A selection crossing a waveform
        // boundary is rejected because the slicing below works on one waveform only.
        if (waveformIndex != waveformIndexAndRelativeIndexLastIndex.listIndex) {
            val result = MorphologyAnalysisCreatorResult.Error.SelectionIsOverTwoWaveforms

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        val waveform = processedData.value[waveformIndex]
        val waveStartIndex = waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        val waveformIndexes =
            waveStartIndex..waveformIndexAndRelativeIndexLastIndex.relativeIndex
        val data = waveform.data[EcgLead.D2]

        if (data == null) {
            val result = MorphologyAnalysisCreatorResult.Error.RecordDataNotFound

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }


        // R indexes inside the selection, relative to the selection start
        val rIndexes = rIndexes.value[waveformIndex].filter {
            // Both ends are inclusive, so an R peak on the selection edge is kept.
            it <= waveformIndexes.last && waveformIndexes.first <= it
        }.map {
            it - waveStartIndex
        }

        // Every lead is cut with the same range and, when averaging, uses the same R positions.
        val complexesData = waveform.data.mapValues {
            val selectedData = it.value.sliceArray(waveformIndexes)

            if (shouldBePromediated) {
                averageComplexes(selectedData, rIndexes)
            } else {
                selectedData
            }
        }
        // Non-null because D2 was checked above and mapValues keeps every key.
        val d2Data = complexesData[EcgLead.D2]!!

        val originalSamplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex].toFloat()
        val selectionDuration = sampleIndexToDuration(d2Data.size, originalSamplingFrequency)
        // The limit is the duration of 100 samples at 500 Hz, so selections at other rates are
        // compared by time rather than by sample count.
        val minDuration = sampleIndexToDuration(100, 500f)
        if (selectionDuration < minDuration) {
            val result =
                MorphologyAnalysisCreatorResult.Error.Segmentation(
                    SegmentationResult.Error.SignalTooShort(100)
                )

            morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result =
                        result
                )
            }
            return result
        }

        // The segmentation model works on 500 Hz signals
        val needResample = !(495f <= originalSamplingFrequency && originalSamplingFrequency <= 505f)
        val resampleFactor: Float
        val toModel = if (needResample) {
            resampleFactor = 500f / originalSamplingFrequency
            resample(d2Data, resampleFactor)
        } else {
            resampleFactor = 1f
            d2Data
        }

        val species = ecgAnalysisRecordInfo.value?.patientSpeciesId
        val modelType =
            SegmentationTrainedModelType.fromSpeciesId(species)

        val segmentator = get<EcgMorphologyAnalysisCreator>()
        val creatorResult =
            segmentator.create(
                modelType = modelType,
                absoluteIndexes = 0..toModel.size,
                data = toModel,
            )


        if (creatorResult is EcgMorphologyAnalysisCreatorResult.Error) {
            val result = MorphologyAnalysisCreatorResult.Error.Segmentation(creatorResult.error)

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        // Cannot fail, since the Error case returned above.
        creatorResult as EcgMorphologyAnalysisCreatorResult.Success

        val morphologyAnalysis = creatorResult.markersIndexes


        // Markers come back in the model's 500 Hz index space. Scaling by 1 / factor maps them
        // back, so with factor 2 a marker at 400 becomes 200.
        val markersDownSampledIndexes = morphologyAnalysis.upSampledIndexes(1 / resampleFactor)

        // Waveform-relative cut-off for earlier beats: the first R peak in the selection, or the
        // selection start when it has none.
        val previousRIndexesFilter = if (rIndexes.isNotEmpty()) {
            rIndexes.first() + waveStartIndex
        } else {
            waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        }
        val previousRr = hrvData.value[waveformIndex].filter {
            it.rIndex <= previousRIndexesFilter
        }.map {
            it.lastRRinMs
        }
        val qtcAlgorithm = preferencesViewModel.qtcAlgorithm.value
        // New number is one past the last key in the map's iteration order, or 1 when there are no
        // analyses yet.
        val lastKey = morphologyAnalysesManagers.value.keys.lastOrNull() ?: 0
        val analysisNumber = lastKey + 1
        val manager = EcgMorphologyAnalysisManagerImpl(
            analysisNumber = analysisNumber,
            waveformIndex = waveformIndex,
            relativeIndexes =
                waveformIndexAndRelativeIndexFirstIndex.relativeIndex..
                        waveformIndexAndRelativeIndexLastIndex.relativeIndex,
            data = complexesData,
            averageComplexesPerformed = shouldBePromediated,
            samplingFrequency = originalSamplingFrequency,
            scope = scope.childSupervisorScope {
                CoroutineName("EcgMorphologyAnalysisManager $analysisNumber")
            },
            previousRr = previousRr,
            qtcAlgorithm = qtcAlgorithm,
            method = EcgComplexAxisMethod.SANTILLI,
            markersIndexes = recordLeads.value.associateWith { markersDownSampledIndexes },
        )
        // Registered before being selected, so the selected manager is always present in the map.
        morphologyAnalysesManagers.update {
            it.put(analysisNumber, manager)
        }
        selectedMorphologyAnalysisManager.update {
            manager
        }

        logger.d {
            "Morphology analysis created: $analysisNumber, absoluteIndexes selection:" +
                    " $downSampledAbsoluteIndexes, promediated: $shouldBePromediated"
        }

        val result =
            MorphologyAnalysisCreatorResult.Success(
                managerId = analysisNumber,
                missingWaves = creatorResult.missingWaves
            )

        morphologyAnalysisState.update {
            EcgMorphologyAnalysisState.Finished(
                result =
                    result
            )
        }


        return result

    }

override fun resetMorphologyAnalysisState() {
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Idle }
    }

override fun deleteMorphologyAnalysis(analysisNumber: Int) {
        val analysisManager = morphologyAnalysesManagers.value[analysisNumber]
        analysisManager?.dispose()
        morphologyAnalysesManagers.update {
            it.remove(analysisNumber)
        }
        // After a deletion, the last remaining manager is selected, or null when none are left.
        selectedMorphologyAnalysisManager.update {
            morphologyAnalysesManagers.value.values.lastOrNull()
        }
    }

override fun selectMorphologyAnalysis(analysisNumber: Int) {
        selectedMorphologyAnalysisManager.update {
            morphologyAnalysesManagers.value[analysisNumber]
        }
    }

override fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int) {
        // The selection is cleared first, so it stays null if no manager matches or the require
        // check throws.
        selectedMorphologyAnalysisManager.update { null }
        val waveformsInfos = waveformsInfos.value
        val manager = morphologyAnalysesManagers.value.values.firstOrNull { analysisManager ->
            val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
                .findWaveformIndexAndRelativeIndex(absoluteIndex)

            // This throws instead of skipping when the clicked waveform differs from a manager's
            // waveform, and it can throw for any manager checked before a match is found.
            require(waveformIndex == analysisManager.waveformIndex) {
                "Waveform index $waveformIndex does not match with ${analysisManager.waveformIndex}"
            }

            relativeIndex in analysisManager.relativeIndexes
        }

        selectedMorphologyAnalysisManager.update {
            manager
        }
    }

override fun getMorphologyAnalysisIndexes(analysisNumber: Int): IntRange? {
        val manager = morphologyAnalysesManagers.value[analysisNumber]
        return manager?.relativeIndexes
    }

private fun getWaveformData(waveformIndex: Int): FloatArray? {
        val currentProcessedData = processedData.value
        if (waveformIndex !in currentProcessedData.indices) {
            logger.w { "getWaveformData was called with invalid waveformIndex: $waveformIndex" }
            return null
        }
        val targetWaveform = currentProcessedData[waveformIndex]
        val selectedLead = hrvSelectedLead.value
        return targetWaveform.data[selectedLead]
    }

override fun updateRIndex(absoluteIndex: Int) {
        // R index edits clear the manual flag, while the heart-rate setters below set it.
        _isHrvManuallyEdited.update { false }
        val waveformsInfos = waveformsInfos.value
        val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
            .findWaveformIndexAndRelativeIndex(absoluteIndex)

        val samplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex]
        // The deletion region is twice the 50 ms spacing, so a click up to that far from an
        // existing R index removes it rather than adding a new one.
        val minimumDistanceSamples = 50.milliseconds.toSampleIndexes(samplingFrequency.toFloat())
        val deletionRegionIndexes = minimumDistanceSamples * 2

        // An existing R index close to the clicked position is removed instead of adding a new one
        val nearestIndexToDelete = rIndexes.value[waveformIndex]
            .filter { waveformIndex -> abs(waveformIndex - relativeIndex) <= deletionRegionIndexes }
            .minByOrNull { nearestWaveformIndex -> abs(nearestWaveformIndex - relativeIndex) }

        // A click near an existing R index always deletes the nearest one and returns, so nothing
        // is inserted on that click.
        if (nearestIndexToDelete != null) {
            deleteRIndex(waveformIndex, nearestIndexToDelete)
            return
        }

        // An invalid waveform index or a missing lead ends the edit without inserting anything.
        val waveformData = getWaveformData(waveformIndex) ?: return

        val searchRegionSamples = 40.milliseconds.toSampleIndexes(samplingFrequency.toFloat())

        // The window is centred on the click, about 40 ms wide, and clamped to the waveform
        // bounds. The range is inclusive, so it can hold one sample more than searchRegionSamples.
        val searchStart = max(0, relativeIndex - (searchRegionSamples / 2))
        val searchEnd = min(waveformData.size - 1, relativeIndex + (searchRegionSamples / 2))
        val regionData = waveformData.sliceArray(searchStart..searchEnd)

        // At least 3 samples are needed so the derivative has two entries in which to find a sign
        // change.
        if (regionData.size < 3) {
            return
        }
        val derivative = diff(regionData, 1)
        if (derivative.isEmpty()) {
            return
        }
        // Negative entries mark the derivative zero crossings that are kept as candidates
        val zeroCrossingIndices = findZeroCrossingIndices(derivative)
            .filter { it < 0 }
            .map { index -> abs(index) }

        if (zeroCrossingIndices.isNotEmpty()) {
            val closestToClick = zeroCrossingIndices
                .map { index -> index + searchStart }
                .minBy { index -> abs(index - relativeIndex) }
            insertRIndex(waveformIndex, closestToClick)
        } else {
            // When no candidate crossing is found, the clicked position itself is used.
            insertRIndex(waveformIndex, relativeIndex)
        }
    }

override fun updateMinHeartRate(minHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMinimumHeartRate.update { minHeartRate }
    }

override fun updateMeanHeartRate(meanHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMeanHeartRate.update { meanHeartRate }
    }

override fun updateMaxHeartRate(maxHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMaximumHeartRate.update { maxHeartRate }
    }

private fun deleteRIndex(waveformIndex: Int, relativeIndex: Int) {
        _unsortedRIndexes.update { listOfRIndex ->
            val toUpdate = listOfRIndex.map { it.toMutableList() }
            toUpdate[waveformIndex].remove(relativeIndex)
            toUpdate
        }
    }

// Inserts the R index before the first larger one of the waveform, or appends it.
    private fun insertRIndex(waveformIndex: Int, relativeIndex: Int) {
        // Each inner list is copied before the insert, so the list held by the previous state
        // value is never mutated. An out-of-range waveformIndex throws here.
        _unsortedRIndexes.update { prev ->
            val toUpdate = prev.map { it.toMutableList() }
            val list = toUpdate[waveformIndex]
            // An equal value goes after the existing equal ones, so a list sorted ascending stays
            // sorted. For example, inserting 5 into [2, 5, 9] gives [2, 5, 5, 9].
            val index = list.indexOfFirst { it > relativeIndex }

            if (index >= 0) {
                list.add(index, relativeIndex)
            } else {
                list.add(relativeIndex)
            }

            toUpdate
        }
    }

override fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?) {
        hrvSelectionAbsoluteIndexes.update {
            absoluteIndexes
        }
    }

override fun updateReportAnalysesFavoriteParameter(
        lead: EcgLead,
        parameterType: EcgComplexParameterType,
        favorite: Boolean
    ) {
        val favoriteParameters = reportAnalysisFavoriteParameters.value.toMutableMap()
        // Adding a parameter that is already present stores it twice, and remove drops only the
        // first copy.
        val list = favoriteParameters.getOrPut(lead) { emptyList() }.toMutableList()
        if (favorite) {
            list.add(parameterType)
        } else {
            list.remove(parameterType)
        }
        favoriteParameters[lead] = list
        preferencesViewModel.setEcgAnalysisReportFavoriteParameters(favoriteParameters)
    }

override fun updateLaudistId(laudistId: Uuid?) {
        if (laudistId == null) {
            laudist.update { null }
            return
        }

        // A failed load clears the laudist, the same as passing null.
        scope.launch {
            val cardio = ecgAnalysisRepository.loadLaudist(laudistId).getOrNull()
            laudist.update { cardio }
        }
    }

override fun updateEcgReportComments(comments: String) {
        ecgReportComments.update { comments }
    }

override fun updateEcgReportConclusion(conclusion: String) {
        ecgReportConclusion.update { conclusion }
    }

/**
     * An unknown id leaves the conclusion unchanged. A phrase is appended with a trailing space to
     * separate it from the next one.
     */
    override fun insertSelectedPhraseIdToConclusion(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportConclusion.value + selectedPhrase.phrase + " " }
            ?.let { updatedConclusion -> updateEcgReportConclusion(updatedConclusion) }
    }

override fun insertSelectedPhraseIdToComments(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportComments.value + selectedPhrase.phrase + " " }
            ?.let { updatedComments -> updateEcgReportComments(updatedComments) }
    }

override fun selectEcgReportParameter(parameter: EcgReportParameter) {
        ecgReportSelectedParameters.update { currentParameters ->
            val nextAvailableKey = (currentParameters.keys.maxOrNull() ?: -1) + 1

            val key  = if (parameter.isSuggested()) {
                // A suggested parameter takes over the key of an entry of the same report type,
                // replacing it instead of adding a second one.
                val suggestedKey = currentParameters.entries.firstOrNull { (_, v) ->
                    v.ecgReportParameterType == parameter.ecgReportParameterType
                }?.key
                suggestedKey ?: nextAvailableKey
            } else {
                nextAvailableKey
            }

            currentParameters.put(key, parameter)
        }
    }

override fun updateEcgReportSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter) {
        // A null key falls back to the entry count, not max + 1; keys {0, 2} give 2.
        val key = parameterKey ?: ecgReportSelectedParameters.value.keys.size

        ecgReportSelectedParameters.update { currentParameters ->
            currentParameters.put(key, parameter)
        }
    }

override fun removeEcgReportSelectedParameter(parameterKey: Int) {
        ecgReportSelectedParameters.update { currentParameters ->
            currentParameters.remove(parameterKey)
        }
    }

/**
     * Detects the R indexes of the given lead inside the HRV selection (or the whole record
     * when nothing is selected), replacing the previous R indexes of that range.
     */
    override fun detectRIndexes(lead: EcgLead) {
        // Detection runs in the service scope, so this call returns before the new R indexes are
        // published.
        scope.launch {
            hrvSelectedLead.update { lead }
            val infos = waveformsInfos.value
            val waveformsSizes = infos.waveformsSizes
            // With no HRV selection the range starts at sample 0 and ends at totalSamples,
            // covering every waveform.
            val absoluteIndexes = hrvSelectionAbsoluteIndexes.value ?: IntRange(0, infos.totalSamples)
            val (firstWaveformIndex, firstRelativeIndex) =
                findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.first)
            val (lastWaveformIndex, lastRelativeIndex) =
                findWaveformIndexAndRelativeIndex(waveformsSizes, absoluteIndexes.last)
            // Only waveforms between the first and last selected waveform change; the others keep
            // their indexes as they are.
            val newRIndexes = rIndexes.value.mapIndexed { waveformIndex, indexes ->
                val changeWaveform = waveformIndex in firstWaveformIndex..lastWaveformIndex
                // The first waveform starts at the selection's relative start, later ones at 0,
                // and all but the last run to their final sample. If sizes are [1000, 1000] and
                // 800..1200 maps to (0, 800) and (1, 200), the ranges are 800..999 and 0..200.
                val firstIndex = if (waveformIndex == firstWaveformIndex) firstRelativeIndex else 0
                val lastIndex = if (waveformIndex == lastWaveformIndex) lastRelativeIndex
                else waveformsSizes[waveformIndex] - 1
                indexes.toMutableList().apply {
                    if (changeWaveform) {
                        // Old indexes inside the range are dropped first, so a second detection
                        // replaces them instead of adding duplicates.
                        removeAll { it in firstIndex..lastIndex }
                        val processedWaveform = processedData.value[waveformIndex]
                        // getValue throws if this waveform has no data for the lead.
                        val croppedData = processedWaveform.data.getValue(lead)
                            .filterIndexed { index, _ -> index in firstIndex..lastIndex }
                            .toFloatArray()
                        // Detected indexes are relative to the cropped data, shift them back to the waveform
                        val rRelativeIndexes = calculateRIndexes(
                            croppedData,
                            species.toSigProcSpecies(),
                            processedWaveform.samplingFrequency.roundToInt()
                        ).map { it + firstIndex }
                        // New indexes are appended after the kept ones, so the list is not sorted.
                        addAll(rRelativeIndexes)
                    }
                }
            }
            _unsortedRIndexes.update { newRIndexes }
        }
    }

/**
     * Generate a custom first page pdf for the ecg
     * */
    override fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?
    ) {
        // Cancelling the previous job keeps an older, slower build from emitting pages after a
        // newer request.
        generateCoverPageJob?.cancel()
        generateCoverPageJob = scope.launch {
            reportPdfService.buildCoverPagePdf(
                analysisId = analysisId,
                infos = recordInfos,
                cardiologist = cardiologist,
                reportComments = reportComments,
                reportConclusion = reportConclusion,
                reportParameters = reportParameters
            ).collectLatest { collectCoverPage(this@EcgAnalysisServiceImpl, it) }
        }
    }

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

/**
     * Inserts or replaces the state for a page, keyed by the page id. `update` may rerun the
     * lambda if another writer changes the flow at the same time, so the lambda only builds a new
     * list.
     */
    private fun updateEcgReportPdfPageStatesWithNewState(state: EcgReportPagePdfState) {
        getEcgReportPdfPageStates().update { states ->

            val updateState = states.indexOfFirstOrNull {
                it.viewPage.id == state.viewPage.id
            }

            // An existing page keeps its position in the list; a page id not seen before is
            // appended at the end.
            updateState?.let { index ->
                states.removeAt(index).add(index, state)
            } ?: states.add(state)
        }
    }

override fun deleteEcgReportPdfPage(id: Uuid) = logger.d { "Delete pdf page id $id" }.apply {
        getEcgReportPdfPageStates().update { states -> states.filterNot { it.viewPage.id == id }.toPersistentList() }
    }

override fun tryGeneratePdfPageAgain(id: Uuid) = logger.d { "Try generate pdf page id $id" }.apply {
        val state =
            getEcgReportPdfPageStates().value.firstOrNull { it.viewPage.id == id } ?: return@apply

        when (val page = state.viewPage) {
            is EcgReportViewPage.CoverPage -> {
                // A cover page can't be rebuilt without the record info. Only a null record emits
                // the failure notification.
                getEcgAnalysisRecordInfo().value?.also { record ->
                    generateCoverPage(
                        record = record,
                        laudist = getLaudist().value,
                        comments = getEcgReportComments().value,
                        conclusion = getEcgReportConclusion().value,
                        selectedParameters = getEcgReportSelectedParameters().value.values.toList()
                    )
                } ?: emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            is EcgReportViewPage.Waveform.MiniHolter -> {
                EcgLead.parseOrNull(page.leadName)?.also { lead ->
                    generateEcgReportMiniholterPdfPage(
                        absoluteIndexes = page.downSampledAbsoluteIndexes,
                        lead = lead,
                        speed = page.speed,
                        gain = page.gain,
                        chartLines = page.chartLines,
                        orientation = page.orientation,
                        pageId = page.id
                    )
                } ?: emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            is EcgReportViewPage.Waveform.Parallel -> {
                val leads = page.leadsNames.map {
                    // One unparseable lead name aborts the whole retry for this page. `toSet`
                    // drops repeated leads.
                    EcgLead.parseOrNull(it) ?: return@apply emitNotification(
                        notification = EcgAnalysisHandlerNotification.FailedToGeneratePdf
                    )
                }.toSet()

                generateEcgReportParallelPdfPage(
                    indexes = page.downSampledAbsoluteIndexes,
                    leads = leads,
                    speed = page.speed,
                    gain = page.gain,
                    orientation = page.orientation,
                    pageId = page.id
                )
            }

            is EcgReportViewPage.Hrv -> {
                generateEcgReportHrvPdfPage(
                    absoluteIndexes = page.absoluteIndexes,
                    histogramStep = page.histogramStep,
                    minimumHeartRate = page.minimumHeartRate,
                    meanHeartRate = page.meanHeartRate,
                    maximumHeartRate = page.maximumHeartRate,
                    pageId = page.id
                )
            }
        }
    }

override fun generateReportPdf(
        pdfPath: Path,
        pdfPagesOrder: Set<Uuid>
    ) {
        // Runs asynchronously, so the caller returns at once. The outcome arrives only through a
        // notification or the merge collector.
        scope.launch {
            val pagesStates = ordered(getEcgReportPdfPageStates().value, pdfPagesOrder)

            // Any status other than Generated is retried, not only failed ones.
            val notGeneratedPages = pagesStates.filterNot { it.status is EcgReportPdfStatus.Generated }

            // Check not generated pages
            if (notGeneratedPages.isNotEmpty()) {
                // Try generate the pages again
                notGeneratedPages.forEach { tryGeneratePdfPageAgain(it.viewPage.id) }
            }

            // Wait for pages be generated
            val generatedPages = waitAllPagesFinish(getEcgReportPdfPageStates())
            // The list is ordered again because the waited-for states are a fresh snapshot of the
            // flow.
            val ordered = ordered(generatedPages, pdfPagesOrder)

            // A single page that isn't generated fails the whole report, and nothing is merged.
            val failed = ordered.map { it.status }.any { it !is EcgReportPdfStatus.Generated }
            if (failed) {
                // Fail to generate the report
                emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                return@launch
            }

            // After the check above, every page passes this filter, so the merge input keeps the
            // requested order.
            val successfullyGeneratedPages = ordered
                .map { it.status }
                .filterIsInstance<EcgReportPdfStatus.Generated>()
                .map { it.data }

            reportPdfService.mergePagesToSinglePdf(successfullyGeneratedPages, pdfPath)
                .collect(PdfMergeCollector(this@EcgAnalysisServiceImpl, pdfPath))
        }
    }

override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        getElectrodeInversionCorrections().update { it + correction }
    }

override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        filterPreset.update { preset }
    }

override fun removeLeadInversionCorrection(index: Int) {
        // An index outside the list leaves it unchanged.
        electrodeInversionCorrections.update { currentList: List<ElectrodeInversionCorrectionType> ->
            currentList.filterIndexed { i, _ -> i != index }
        }
    }

private fun FilterResponseType.toIIRType() = when (this) {
        FilterResponseType.LOW_PASS -> IIR_TYPE.LOW_PASS
        FilterResponseType.HIGH_PASS -> IIR_TYPE.HIGH_PASS
        FilterResponseType.BAND_PASS -> IIR_TYPE.BAND_PASS
        FilterResponseType.BAND_STOP -> IIR_TYPE.BAND_STOP
    }

private fun configureOfflineFilters(samplingFrequency: Int, configuration: FilterPipeline): CombinedFilter {
        val filter = CombinedFilter(samplingFrequency)
        when (configuration) {
            is FilterPipeline.V1 -> {
                // Filters are added in list order. Generic definitions add no stage.
                configuration.filters.forEach {
                    when (it) {
                        is FilterDefinition.Butter -> filter.add(
                            SimpleFilter(
                                samplingFrequency,
                                IIR.butter(
                                    order = 2,
                                    lowerCutoff = it.cutoffFrequency,
                                    higherCutoff = 0.0f,
                                    samplingFrequency = samplingFrequency,
                                    type = it.responseType.toIIRType()
                                )
                            )
                        )

                        is FilterDefinition.Generic -> {
                            // No filter to add here
                        }

                        is FilterDefinition.Notch -> filter.add(
                            SimpleFilter(
                                samplingFrequency,
                                IIR.notch(it.notchFrequency, samplingFrequency, it.width.roundToInt())
                            )
                        )
                    }
                }
            }
        }
        return filter
    }

private fun sweepAndDetectUtilityFrequency(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
    ): UtilityFrequency {
        // Sweeps the D2 lead of every waveform and returns the first detected frequency other than 50 Hz.
        for ((waveform: Map<EcgLead, FloatArray>, samplingFrequency: Float) in waveforms.zip(samplingFrequencies)) {
            // Waveforms without a D2 lead are skipped. zip stops at the shorter of the two lists.
            val d2 = waveform[EcgLead.D2] ?: continue

            // Here we roughly sweep the waveform with the step of 20 seconds.
            val sweepStep = (samplingFrequency * 20).roundToInt()
            val fftSize = calculateFftSize(d2.size)

            var i = 0
            // A window is scanned only while it starts at i and still leaves at least one sample
            // after it. When fftSize is not smaller than the lead length, that lead contributes
            // nothing.
            while (i + fftSize < d2.size) {
                val peakFrequency = detectUtilityFrequency(
                    signal = d2,
                    offset = i,
                    fftSize = fftSize,
                    samplingFrequency = samplingFrequency
                )
                // 50 Hz is the fallback result, so the first window reporting any other frequency
                // decides for the whole set. Later windows and waveforms are not checked.
                if (peakFrequency != UtilityFrequency._50Hz) {
                    return peakFrequency
                }
                i += sweepStep
            }
        }

        // Always return 50 Hz if we couldn't detect any
        return UtilityFrequency._50Hz
    }

private fun detectNotchFrequencyIfNeeded(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): FilterPipeline {
        val isEnabled = filterPipeline.notchFilter.isActive
        val isAuto = filterPipeline.notchFilter.isAuto

        // The frequency is only replaced when the notch is both active and auto. Otherwise the
        // configured pipeline is converted unchanged.
        return if (isEnabled && isAuto) {
            val utilityFrequency = sweepAndDetectUtilityFrequency(
                waveforms = waveforms,
                samplingFrequencies = samplingFrequencies
            )

            val adaptedFilter = filterPipeline
                .copy(
                    notchFilter = filterPipeline.notchFilter.copy(
                        filter = (filterPipeline.notchFilter.filter as FilterDefinition.Notch).copy(
                            notchFrequency = utilityFrequency.value,
                        )
                    )
                )

            adaptedFilter.toFilterPipeline()

        } else {
            filterPipeline.toFilterPipeline()
        }
    }

private suspend fun filterWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): List<Map<EcgLead, FloatArray>> {
        // Empty input returns before the state changes, so the state does not move to Filtering.
        if (waveforms.isEmpty()) {
            return emptyList()
        }

        state.update { EcgAnalysisState.Filtering }

        // Detect the notch frequency before starting the filtering.
        val actualPipeline = detectNotchFrequencyIfNeeded(
            waveforms = waveforms,
            samplingFrequencies = samplingFrequencies,
            filterPipeline = filterPipeline
        )

        // This scope shares the caller's context and Job, so the async jobs are cancelled with the
        // caller. awaitAll rethrows the first failure.
        val scope = CoroutineScope(currentCoroutineContext())
        val dispatcher = Dispatchers.Default

        // Parallel filtering of all waveforms.
        return waveforms
            .mapIndexed { waveformIndex, waveform ->
                scope.async(dispatcher) {
                    // Each lead is filtered independently, using the sampling frequency at the
                    // same index as its waveform.
                    waveform.mapValues { (_, data) ->
                        data.filterWaveform(actualPipeline, samplingFrequencies[waveformIndex])
                    }
                }
            }
            .awaitAll()
    }

private fun FloatArray.filterWaveform(
        filterPipeline: FilterPipeline,
        samplingFrequency: Float,
    ): FloatArray {
        val (data, duration) = measureTimedValue {
            // A fresh filter chain is built for every lead array, so no filter instance is shared
            // between parallel coroutines. The frequency is rounded, for example 499.6 to 500.
            val filter: CombinedFilter = configureOfflineFilters(samplingFrequency.roundToInt(), filterPipeline)
            val outData = FloatArray(this.size)
            filter.filtFilt(this, 0, outData, 0, outData.size)
            outData
        }

        logger.t { "Waveform filtered in $duration, size: ${this.size}, sampling frequency: $samplingFrequency" }

        return data
    }

/**
     * Processes the waveforms in parallel by applying inversion corrections and augmented leads calculations
     * with [processSingleWaveform].
     *
     * @param waveforms The list of waveforms to process. Each waveform is a map where the key is an [EcgLead] and the value is a [FloatArray].
     * @return The processed waveforms as [AnalysisWaveform]s, each with its sampling frequency and the summed size of the preceding waveforms as offset.
     */
    private suspend fun processWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean,
        samplingFrequencies: List<Float>,
        waveformsSizes: List<Int>,
    ): List<AnalysisWaveform> {
        if (waveforms.isEmpty()) {
            return emptyList()
        }
        // Update the analysis state to PROCESSING.
        state.update { EcgAnalysisState.Processing }

        val scope = CoroutineScope(currentCoroutineContext())

        // awaitAll returns results in input order, so the indices below still match the sampling
        // frequencies and sizes.
        return waveforms
            .map { waveform ->
                scope.async(Dispatchers.Default) {
                    logger.t { "Processing waveform with size: ${waveform.values.first().size}, leads: ${waveform.keys.joinToString()}" }
                    processSingleWaveform(waveform, corrections, useCabrera)
                }
            }
            .awaitAll()
            .mapIndexed { waveformIndex, data ->
                AnalysisWaveform(
                    data = data,
                    samplingFrequency = samplingFrequencies[waveformIndex],
                    startingOffset = waveformsSizes.take(waveformIndex).sum()
                )
            }
    }

private suspend fun processSingleWaveform(
        waveform: Map<EcgLead, FloatArray>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean
    ): Map<EcgLead, FloatArray> {
        val (expandedLeads, duration) = measureTimedValue {
            // ===== FASE 1: Corrección (secuencial) =====
            // Crítico: D3, aVF, aVL, aVR dependen de D1 y D2 correctos
            val (d1Data, d2Data) = applyCorrections(
                d1 = waveform[EcgLead.D1]!!,
                d2 = waveform[EcgLead.D2]!!,
                corrections = corrections
            )

            // ===== FASE 2: Derivaciones de extremidades en paralelo =====
            // Las 4 derivaciones (D3, aVF, aVL, aVR) son independientes entre sí
            val scope = CoroutineScope(currentCoroutineContext())
            val dispatcher = Dispatchers.Default
            val limbLeads = listOf(
                scope.async(dispatcher) { EcgLead.D3 to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calculaBipolarD3) },
                scope.async(dispatcher) { EcgLead.aVF to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVF) },
                scope.async(dispatcher) { EcgLead.aVL to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVL) },
                scope.async(dispatcher) {
                    EcgLead.aVR to expandDerivation(d1Data, d2Data) { d1, d2 ->
                        val aVR = EcgLeadCalculation.calcula_aVR(d1, d2)
                        // The Cabrera display uses -aVR, so only its sign flips.
                        if (useCabrera) -aVR else aVR
                    }
                }
            ).awaitAll()

            // ===== ENSAMBLAJE FINAL (después de completar todo el procesamiento) =====
            val result = mutableMapOf<EcgLead, FloatArray>()
            result[EcgLead.D1] = d1Data // Signal correcto después de corrección
            result[EcgLead.D2] = d2Data // Signal correcto después de corrección

            // Precordiales y PAD: se agregan solo las presentes en el waveform
            val additionalLeads = (EcgLead.precordials + EcgLead.PAD).mapNotNull { lead ->
                waveform[lead]?.let { lead to it }
            }
            result.putAll(additionalLeads)
            // Limb leads are put last, so they replace any entry with the same key added above.
            result.putAll(limbLeads)
            result
        }

        logger.t { "Waveform processed in $duration, size: ${expandedLeads.size}, leads: ${expandedLeads.keys.joinToString()}" }

        return expandedLeads
    }

/**
     * Combina D1 y D2 elemento a elemento con la función dada.
     *
     * @param d1 derivación D1
     * @param d2 derivación D2 (define el tamaño del resultado)
     * @param process función que combina los elementos correspondientes
     * @return nuevo array con el resultado
     */
    private fun expandDerivation(d1: FloatArray, d2: FloatArray, process: (Float, Float) -> Float): FloatArray {
        // The result takes D2's length. If D1 is shorter, this throws IndexOutOfBoundsException.
        return FloatArray(d2.size) { i ->
            process(d1[i], d2[i])
        }
    }

/**
     * Aplica las correcciones sobre D1 y D2 en orden.
     *
     * En cada paso, D3 se deriva de la D1 y D2 del mismo paso (no de las originales).
     *
     * Correcciones soportadas:
     * - RA_LA: D1 = -D1, D2 = D3
     * - RA_LL: D1 = -D3, D2 = -D2
     * - LA_LL: swap D1 ↔ D2
     *
     * @return D1 y D2 corregidas
     */
    private fun applyCorrections(
        d1: FloatArray,
        d2: FloatArray,
        corrections: List<ElectrodeInversionCorrectionType>
    ): CorrectedDerivations {
        // Escribe en destination los valores de source con signo invertido
        fun negate(source: FloatArray, destination: FloatArray) {
            for (i in source.indices) {
                destination[i] = -source[i]
            }
        }

        // Work on copies so the in-place negations below never change the caller's waveform
        // arrays; with no corrections, D1 and D2 are still returned as copies.
        var currentD1 = d1.copyOf()
        var currentD2 = d2.copyOf()
        for (correction in corrections) {
            // D3 is built from this step's D1 and D2 before either is changed, so each correction
            // sees a consistent pair.
            val d3 = expandDerivation(currentD1, currentD2) { d1Value, d2Value ->
                EcgLeadCalculation.calculaBipolarD3(d1Value, d2Value)
            }
            when (correction) {
                ElectrodeInversionCorrectionType.RA_LA -> {
                    negate(currentD1, currentD1) // D1 = -D1
                    currentD2 = d3
                }
                ElectrodeInversionCorrectionType.RA_LL -> {
                    // Overwriting currentD1 is fine here because d3 was already computed from its
                    // old values.
                    negate(d3, currentD1) // D1 = -D3
                    negate(currentD2, currentD2) // D2 = -D2
                }
                ElectrodeInversionCorrectionType.LA_LL -> {
                    // This swaps references without copying. Applying LA_LL twice restores the
                    // order, e.g. D1=[1], D2=[3] becomes [3],[1] and then [1],[3].
                    val tmp = currentD1
                    currentD1 = currentD2
                    currentD2 = tmp  // D1 ↔ D2 (swap directo)
                }
            }
        }

        return CorrectedDerivations(currentD1, currentD2)
    }

private fun getEcgReportPdfStateFromEcgReportPages(
        pages: List<EcgReportPagePdfState>
    ): EcgReportPdfState {

        // Checked before the general failure test so that pages whose model could not be built
        // report missing lead data rather than a generic page failure. An empty list passes both
        // tests and yields Generated.
        if (pages.any { it.status is EcgReportPdfStatus.Error.CreateModelFailed }) {
            return EcgReportPdfState.Error.NoEcgLeadData
        }

        if (pages.any { it.status !is EcgReportPdfStatus.Generated }) {
            return EcgReportPdfState.Error.FailedToGeneratePages
        }


        return EcgReportPdfState.Generated
    }

// Polls every 100 ms until there are pages and each one is either generated or failed.
    private suspend fun StateFlow<PersistentList<EcgReportPagePdfState>>.waitAllPagesFinish(): List<EcgReportPagePdfState> {
        var finished = false
        while (!finished) {
            // An empty list counts as unfinished, so this keeps waiting until pages appear. The
            // delay runs even on the final pass.
            finished = value.isNotEmpty() && value.all {
                it.status is EcgReportPdfStatus.Generated ||
                        it.status is EcgReportPdfStatus.Error
            }
            delay(100.toDuration(DurationUnit.MILLISECONDS))
        }
        // Read again after the last delay, so this may be newer than the list that was checked.
        return value
    }

private val notificationProducer = NotificationProducer<EcgAnalysisHandlerNotification>()

override fun emitNotification(notification: EcgAnalysisHandlerNotification) =
        notificationProducer.emitNotification(notification)

override fun getNotifications(): Flow<EcgAnalysisHandlerNotification> =
        notificationProducer.getNotifications()

private fun EcgReportPagePdfState.isSamePage(page: EcgReportPagePdfState): Boolean {
        // Pages match by viewPage id alone, so different states of one page match.
        return page.viewPage.id == this.viewPage.id
    }

private data class CorrectedDerivations(
        val d1: FloatArray,
        val d2: FloatArray
    )

private fun negate(source: FloatArray, destination: FloatArray) {
        /**
         * Walks the destination's length, so source must be at least as long.
         */
        for (i in destination.indices) {
            destination[i] = -source[i]
        }
    }

private fun bipolarD3(d1Value: Float, d2Value: Float): Float =
        EcgLeadCalculation.calculaBipolarD3(d1Value, d2Value)
}

/**
 * Returns a new list ordered by lead position in either Cabrera or standard order; the receiver is
 * not modified.
 */
fun List<Pair<EcgLead, WaveformData.Static>>.sortedBy(
    useCabrera: Boolean
): List<Pair<EcgLead, WaveformData.Static>> {
    return if (useCabrera) {
        // sortedWith is stable, so pairs whose leads share an order value keep their original
        // relative order.
        sortedWith(
            object : Comparator<Pair<EcgLead, WaveformData.Static>> {
                override fun compare(
                    a: Pair<EcgLead, WaveformData.Static>,
                    b: Pair<EcgLead, WaveformData.Static>
                ): Int = compareValues(a.first.getCabreraOrder(), b.first.getCabreraOrder())
            })
    } else {
        sortedWith(
            object : Comparator<Pair<EcgLead, WaveformData.Static>> {
                override fun compare(
                    a: Pair<EcgLead, WaveformData.Static>,
                    b: Pair<EcgLead, WaveformData.Static>
                ): Int = compareValues(a.first.getStandardOrder(), b.first.getStandardOrder())
            })
    }
}
