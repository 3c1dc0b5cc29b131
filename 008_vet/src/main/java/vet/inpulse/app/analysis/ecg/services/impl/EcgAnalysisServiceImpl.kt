/*
 * Runs one ECG analysis session as a set of state flows, fed by a single startup coroutine. That
 * coroutine loads the record data, the record infos and any saved report in that order. It then
 * filters the raw waveforms, derives the limb leads from D1 and D2, restores or detects the R
 * indexes and builds down-sampled chart data. Collectors launched afterwards react to changes of
 * the filter preset, inversion corrections, lead system, species parameters and language by
 * filtering, processing or detecting again. HRV points and heart rates follow the R indexes.
 * Morphology analyses come from a segmentation model on D2, and report pages are built one by one
 * and merged on export.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreator
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.services.MorphologyAnalysisCreatorResult
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationResult
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.utils.toEcgMorphologyAnalysisList
import vet.inpulse.app.analysis.ecg.utils.toEcgMorphologyAnalysisManagersMap
import vet.inpulse.app.analysis.ecg.utils.toEcgReportChartPageList
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManagerImpl
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.analysis.ecg.data.convertToAnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.ecgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.toEcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.services.toSigProcParams
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.analysis.ecg.calculateHrv
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertToAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.downSampled
import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsoluteIndexes
import vet.inpulse.app.shared.utils.analysis.ecg.upSampledIndexes
import vet.inpulse.app.shared.utils.cabreraOrder
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.findZeroCrossingIndices
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.app.shared.utils.standardOrder
import vet.inpulse.app.util.calculateFftSize
import vet.inpulse.app.util.detectUtilityFrequency
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.core.signalprocessing.math_utils.Averages
import vet.inpulse.math.diff
import vet.inpulse.math.linearInterpolate
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.util.EcgLeadCalculation
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.childSupervisorScope
import vet.inpulse.sigproc.filters.CombinedFilter
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter
import vet.inpulse.krafiks.CircularFloatArray

/**
 * One open ECG analysis: loads the record through [ecgAnalysisRepository], filters and processes
 * the waveforms, keeps the R indexes, HRV values, morphology analyses and report contents, and
 * builds the report PDF pages through [reportPdfService].
 */
class EcgAnalysisServiceImpl(
    override val analysisId: Uuid,
    internal val reportPdfService: EcgReportPdfManager,
    override val ecgAnalysisRepository: EcgAnalysisRepository,
    internal val species: KnownSpecies,
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification>
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer,
    KoinComponent {

    /** Handles logging. */
    internal val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    /** A [CoroutineScope] tied to this analyzer's lifetime. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io + EcgExceptionHandler(this))

    /**
     * Resolved lazily through Koin on first access. The initializers of
     * reportAnalysisFavoriteParameters and filterPreset read it while the object is being built,
     * so an AppPreferences binding must exist when this service is created.
     */
    internal val preferencesViewModel: AppPreferences by inject()
    /**
     * Only its language flow is used: every change after the current value rebuilds the report
     * pages.
     */
    internal val stringsRepository: StringsRepository by inject()
    /**
     * resourceOpener and appSettings are read only after a merged report PDF is generated, to open
     * the file through the temporary data location and file system.
     */
    internal val resourceOpener: ResourceOpener by inject()
    internal val appSettings: InpulseSettings by inject()
    /**
     * Resolved on first access, which happens during construction because reportPhraseBankList
     * reads it. The safe cast keeps only an Authentication.Valid value; any other authentication
     * leaves null, requireNotNull then throws IllegalArgumentException, and creating this service
     * fails.
     */
    private val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        val validAuth = get<AuthenticationManager>().currentAuthentication.value as? Authentication.Valid
        requireNotNull(validAuth) {
            "UserPhraseBankHandler requires a valid authentication to be initialized"
        }
        // The handler is requested per user by passing the authentication id as a Koin parameter.
        get<UserPhraseBankHandler> { parametersOf(validAuth.id) }
    }

    // Null until the record infos are loaded; the public flow starts from an empty placeholder.
    private val loadedRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos?> = MutableStateFlow(null)
    /**
     * filterNotNull drops the initial null, so subscribers see the placeholder until the startup
     * coroutine stores the loaded infos. loadedRecordInfo is only written once, so after that the
     * value does not change.
     */
    override val ecgAnalysisRecordInfo: StateFlow<EcgAnalysisRecordInfos> = loadedRecordInfo
        .filterNotNull()
        .stateIn(scope, SharingStarted.Eagerly, emptyRecordInfos())
    /**
     * Filled from the loaded report's cardiologist or by updateLaudistId. saveAnalysis refuses to
     * save while it is null.
     */
    override val laudist: MutableStateFlow<Cardiologist?> =
        MutableStateFlow(null)
    /**
     * One map per waveform file, from lead to filtered samples, in record order. It is written at
     * startup and on every filter preset change; each new value triggers reprocessing through the
     * combined collector.
     */
    internal val filteredData: MutableStateFlow<List<Map<EcgLead, FloatArray>>> =
        MutableStateFlow(emptyList())
    /**
     * Filtered waveforms after inversion corrections and limb lead derivation. Index i is waveform
     * i, matching the outer index of the R index lists, hrvData and waveformsInfos.
     */
    internal val processedData: MutableStateFlow<List<AnalysisWaveform>> =
        MutableStateFlow(emptyList())
    // Down-sampled chart data with only the waveform separators; the R, morphology and selection
    // markers are added on top of it to give chartData.
    private val baseChartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>> =
        MutableStateFlow(emptyMap())
    /**
     * Output of addChartMarkers, holding the down-sampled samples and all markers. The page
     * generators and saveAnalysis read it, so the down-sampled indexes used by report pages refer
     * to this data.
     */
    override val chartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>> =
        MutableStateFlow(emptyMap<EcgLead, WaveformData.Static>())
    /**
     * Sizes, sampling frequencies and start offsets of the waveforms. The startup coroutine sets
     * it once from the record metadata before any filtering or processing runs.
     */
    override val waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos> =
        MutableStateFlow(AnalysisWaveformsInfos(0f, emptyList()))
    /**
     * Moves through LoadingData, Filtering, Processing and Ready. It goes to Error when the record
     * data or the record infos fail to load. Filtering and processing set it again on every rerun,
     * and each chart rebuild ends with Ready.
     */
    override val state: MutableStateFlow<EcgAnalysisState> =
        MutableStateFlow<EcgAnalysisState>(EcgAnalysisState.Idle)
    /**
     * Summary of the report PDF. Normally it is derived from the page states, but
     * generateReportPdf writes it directly while an export runs.
     */
    override val ecgReportPdfState: MutableStateFlow<EcgReportPdfState> =
        MutableStateFlow<EcgReportPdfState>(EcgReportPdfState.Idle)
    // True while generateReportPdf exports the whole report: the export then owns the summary
    // state, which otherwise follows the page states.
    private val exportingReportPdf = MutableStateFlow(false)
    /**
     * Set to Creating at the start of createMorphologyAnalysis and to Finished with the result on
     * every return path. resetMorphologyAnalysisState brings it back to Idle.
     */
    override val morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState> =
        MutableStateFlow<EcgMorphologyAnalysisState>(EcgMorphologyAnalysisState.Idle)
    /**
     * Managers keyed by analysis number. A new analysis gets one more than the last key in the
     * map's iteration order, and each change redraws the area markers on the chart.
     */
    override val morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>> =
        MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>(
            persistentMapOf<Int, EcgMorphologyAnalysisManager>()
        )
    /**
     * Points to one of the managers or is null. Its area marker is drawn with selected set.
     * Creation selects the new manager, and deletion selects the last one that remains.
     */
    override val selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager?> =
        MutableStateFlow<EcgMorphologyAnalysisManager?>(null)
    /**
     * Read straight from the preferences; updateReportAnalysesFavoriteParameter writes through the
     * preferences, and this flow then reflects the new value.
     */
    override val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>> =
        preferencesViewModel.ecgAnalysisReportFavoriteParameters

    /**
     * Collected eagerly in the service scope. The phrase insert functions look only at its current
     * value, so an id that is not yet in the list is ignored.
     */
    override val reportPhraseBankList: StateFlow<List<PhraseBankItem.V2>> = userPhraseBankHandler
        .getPhrases()
        .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = emptyList())
    /**
     * While true, updateHrvHeartRates leaves the three heart rates alone. It becomes true when a
     * rate is edited or a saved rhythm is restored. It becomes false when an R index is clicked or
     * the rates are reset.
     */
    internal val _isHrvManuallyEdited: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Lead used for R detection at startup and chart rebuilds, and searched when an R index is
     * clicked. detectRIndexes replaces it with its lead argument, and saveAnalysis stores it as
     * the rhythm's selected lead.
     */
    override val hrvSelectedLead: MutableStateFlow<EcgLead> =
        MutableStateFlow(EcgLead.D2)
    /**
     * Absolute range of original-rate samples that limits heart rate computation, R detection and
     * the HRV page. Null means the whole record.
     */
    override val hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange?> =
        MutableStateFlow<IntRange?>(null)
    /**
     * The three shown heart rates. They are derived from the selected HRV points unless edited by
     * hand, and saveAnalysis stores them as float frequencies.
     */
    override val hrvMinimumHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    override val hrvMeanHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    override val hrvMaximumHeartRate: MutableStateFlow<Int> = MutableStateFlow(0)
    /**
     * R indexes per waveform, each relative to its waveform's start. detectRIndexes appends new
     * indexes at the end of a list, so the lists may be out of order; readers should use rIndexes
     * instead.
     */
    internal val _unsortedRIndexes: MutableStateFlow<List<List<Int>>> =
        MutableStateFlow(emptyList())
    /**
     * Each waveform's list is sorted ascending while the outer order stays; for example [[300,
     * 120], [40]] becomes [[120, 300], [40]]. A new value appears only after this collector runs
     * in the scope, not at the moment _unsortedRIndexes changes.
     */
    override val rIndexes: StateFlow<List<List<Int>>> = _unsortedRIndexes
        .map { indexes -> indexes.map { it.sorted() } }
        .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = emptyList())

    /**
     * Recomputed whenever either the R indexes or the waveform infos change, starting eagerly with
     * an empty list. Each waveform's R indexes give its own list of HRV points.
     */
    override val hrvData: StateFlow<List<List<HrvPoint>>> =
        combine(rIndexes, waveformsInfos) { indexes, infos ->
            val samplingFrequencies = infos.samplingFrequencies
            // Either side being empty means the pairing below has nothing to match.
            if (indexes.isEmpty() || samplingFrequencies.isEmpty()) {
                emptyList()
            } else {
                // List i is paired with samplingFrequencies[i], so both need the same waveform
                // count. calculateHrv receives the waveform-relative indexes, and the HRV points
                // keep those relative R indexes, which readers shift by the waveform start
                // themselves.
                indexes.mapIndexed { index, waveformIndexes ->
                    waveformIndexes.calculateHrv(samplingFrequencies[index])
                }
            }
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    // Stays at the first data type until the record data is loaded; the chart data is empty until
    // then, so nothing is drawn with it.
    override val ecgDataType: MutableStateFlow<EcgDataType> =
        MutableStateFlow(EcgDataType.BIPOLARS_WITH_6_PRECORDIALS)
    /**
     * The leads of the first processed waveform, which include the derived D3, aVF, aVL and aVR;
     * it is set again at each chart rebuild.
     */
    override val recordLeads: MutableStateFlow<Set<EcgLead>> = MutableStateFlow(emptySet())
    /**
     * Starts from the user's favorite preset. A saved analysis with filters replaces it with a
     * NoPreset wrapping that pipeline, and every later change refilters the raw data.
     */
    override val filterPreset: MutableStateFlow<EcgAnalysisFiltersPreset> =
        MutableStateFlow(
            preferencesViewModel.favoriteEcgAnalysisFiltersPreset.value
        )
    /**
     * The R detection parameters; they start as the Inpulse defaults for the patient's species.
     */
    override val speciesParamsPreset: MutableStateFlow<SpeciesParamsPreset> =
        MutableStateFlow(SpeciesParamsPreset.InpulseDefault(species))
    /**
     * Applied in list order to D1 and D2 on every processing. The same type may appear more than
     * once, and each occurrence is applied again.
     */
    override val electrodeInversionCorrections: MutableStateFlow<List<ElectrodeInversionCorrectionType>> =
        MutableStateFlow<List<ElectrodeInversionCorrectionType>>(emptyList<ElectrodeInversionCorrectionType>())
    /**
     * Free text. Phrase insertions append the phrase followed by a space; a saved report
     * overwrites the initial empty value.
     */
    override val ecgReportComments: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Like the comments, the conclusion is copied into both the analysis and the report on save.
     */
    override val ecgReportConclusion: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Keyed by an integer slot. Defaults hold T symmetry and T polarity with the value
     * NOT_SELECTED. A saved version 1 analysis replaces the whole map with its own list, keyed 0,
     * 1, 2 and so on.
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
     * The time this service was created, unless a saved report supplies its date. It is saved as
     * the report date.
     */
    private val ecgReportDate: MutableStateFlow<Long> = MutableStateFlow(nowUtc())
    /**
     * One state per page, keyed by the page's viewPage id. Generators insert or replace states
     * through updateEcgReportPdfPageStatesWithNewState, and the summary state follows this list.
     */
    override val ecgReportPdfPageStates: MutableStateFlow<PersistentList<EcgReportPagePdfState>> =
        MutableStateFlow<PersistentList<EcgReportPagePdfState>>(persistentListOf<EcgReportPagePdfState>())
    /**
     * Page ids in the order the saved report's definitions produced them; only that rebuild writes
     * it.
     */
    override val loadedPdfOrder: MutableStateFlow<List<Uuid>> = MutableStateFlow(emptyList())

    /**
     * The segmentation model follows the patient's species from the record infos, falling back to
     * the species the analysis was opened with, and to the dog model when neither has one.
     */
    override val segmentationAiModel: StateFlow<SegmentationTrainedModelType> = loadedRecordInfo
        .map { info ->
            SegmentationTrainedModelType.fromSpeciesIdOrNull(info?.patientSpeciesId)
                ?: SegmentationTrainedModelType.fromSpeciesIdOrNull(species.dbId)
                ?: SegmentationTrainedModelType.DOG
        }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            SegmentationTrainedModelType.fromSpeciesIdOrNull(species.dbId) ?: SegmentationTrainedModelType.DOG
        )

    /**
     * Work starts as soon as the object is built. The two launches run concurrently in the service
     * scope, so loading does not wait for the model.
     */
    init {
        // This only obtains the segmentation model from Koin on the computation dispatcher; the
        // returned instance is not kept here.
        scope.launch(AppDispatchers.computation) {
            logger.d { "Initializing AI Model" }
            get<EcgSegmentationModel>()
        }
        // The whole startup pipeline runs in this one coroutine, and every watcher is launched
        // later as its child. An early return on a load error therefore also means none of the
        // watchers start.
        scope.launch {
            logger.d { "Starting analysis; analysisId = $analysisId" }
            logger.d { "Loading data for recordId: ${ecgAnalysisRepository.recordId}" }
            // The first visible state change; the UI sees LoadingData before any repository call
            // completes.
            state.value = EcgAnalysisState.LoadingData
            // A failure of the record data stops startup here with state Error and a notification,
            // and nothing else is loaded.
            val ecgRecordData = ecgAnalysisRepository
                .loadEcgRecordData()
                .getOrElse {
                    logger.e(it) { "Failed to load waveforms data; recordId = ${ecgAnalysisRepository.recordId};" }
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgWaveformsData)
                    state.value = EcgAnalysisState.Error
                    return@launch
                }
            // Kept unfiltered for the rest of the session; every filter change starts again from
            // these samples rather than from filtered data.
            val rawData = ecgRecordData.waveformsData
            // Replaces the first data type that was set as the default.
            ecgDataType.value = ecgRecordData.ecgDataType
            // This metadata is compared below with the saved analysis's waveform metadata to
            // decide whether saved R indexes still apply.
            val waveformMetadata = ecgRecordData.waveformsMetadata.convertToAnalysisWaveformMetadata()
            // Set before filtering because filtering, processing, HRV and markers all read
            // frequencies and sizes from it.
            waveformsInfos.value = waveformMetadata

            // Record infos load only after the waveform data has loaded.
            logger.d { "Loading record infos; recordId = ${ecgAnalysisRepository.recordId}" }
            val ecgAnalysisRecordInfo = ecgAnalysisRepository
                .loadEcgAnalysisRecordInfo()
                .getOrElse { error ->
                    logger.e(error) { "Failed to load exam infos; recordId = ${ecgAnalysisRepository.recordId}" }
                    // Failure to load the record infos also ends startup with state Error, even
                    // though the waveforms are already loaded.
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgRecord)
                    state.value = EcgAnalysisState.Error
                    return@launch
                }
            // This replaces the placeholder in ecgAnalysisRecordInfo and lets segmentationAiModel
            // follow the patient's species. The page generators return early while it is null.
            loadedRecordInfo.value = ecgAnalysisRecordInfo

            logger.d { "Loading ecg report infos; reportId = ${ecgAnalysisRepository.reportId}" }
            // Stays null when the report fails to load, has no report, or has no analysis; the R
            // indexes are then detected from the processed data.
            var savedRIndexes: List<List<Int>>? = null
            // The saved analysis, report and cardiologist are kept outside the callback so the
            // morphology rebuild and the page rebuild can run after processing.
            var savedAnalysis: EcgAnalysis.V1? = null
            var loadedReport: EcgReport? = null
            // Kept apart from laudist so the page rebuild uses the cardiologist that came with the
            // report.
            var loadedCardio: Cardiologist? = null
            // A success may still carry a null report; then only the cardiologist is set and all
            // report values keep their defaults.
            ecgAnalysisRepository
                .loadEcgReportAndCardio()
                .onSuccess { (ecgReport, cardio) ->
                    laudist.value = cardio
                    // Set even when there is no report, so a cardiologist can be present without a
                    // saved analysis.
                    loadedCardio = cardio
                    loadedReport = ecgReport
                    // Comments, conclusion and date are restored for any saved report, whatever
                    // the version of its analysis.
                    ecgReport?.let {
                        ecgReportComments.value = it.comments
                        ecgReportConclusion.value = it.conclusion
                        ecgReportDate.value = it.reportDate
                        // Only version 1 analyses are restored further; another version leaves
                        // filters, rhythm, parameters and morphology at their defaults.
                        val analysis = it.analysis as? EcgAnalysis.V1 ?: return@let
                        savedAnalysis = analysis
                        // Compared with !=. Any difference in the metadata turns off restoring the
                        // whole saved rhythm below, not just its indexes.
                        val waveformsInfoIsDifferent =
                            waveformMetadata != analysis.waveforms.convertToAnalysisWaveformMetadata()
                        // Without saved filters the favorite preset stays in place.
                        analysis.filters?.let { filters ->
                            filterPreset.value = EcgAnalysisFiltersPreset.NoPreset(
                                pipeline = filters.toEcgAnalysisFilterPipeline()
                            )
                        }
                        // Reads only the first rhythm element, from either version of the rhythm
                        // analysis.
                        val savedRhythm = analysis.rhythmAnalysis.savedRhythm()
                        // Saved rhythm values are restored only when the report's waveform
                        // metadata equals the record's. Otherwise the indexes, heart rates and
                        // lead keep their defaults and the indexes are detected again.
                        if (savedRhythm != null && !waveformsInfoIsDifferent) {
                            // The check passes when the last index equals the size. For example,
                            // with sizes [1000, 800], saved lists ending at 950 and 810 fail
                            // because 810 > 800. savedRIndexes then stays null and detection runs,
                            // while the heart rates and lead below are still restored.
                            savedRIndexes = savedRhythm.rIndexes.takeIf { indexes ->
                                // Saved R indexes are kept only if no waveform's last saved index
                                // exceeds that waveform's size.
                                indexes.mapIndexed { w, i ->
                                    (i.lastOrNull() ?: 0) > (waveformMetadata.waveformsSizes.getOrNull(w) ?: 0)
                                }.none { exceeds -> exceeds }
                            }
                            // Marking the rates as edited stops the HRV collector from overwriting
                            // the restored values once it starts.
                            _isHrvManuallyEdited.value = true
                            // toInt truncates the saved float frequencies, so 71.9 becomes 71.
                            hrvMinimumHeartRate.value = savedRhythm.minFrequency.toInt()
                            hrvMeanHeartRate.value = savedRhythm.meanFrequency.toInt()
                            hrvMaximumHeartRate.value = savedRhythm.maxFrequency.toInt()
                            // Falls back to D2 when the saved rhythm lists no lead.
                            hrvSelectedLead.value = savedRhythm.lead ?: EcgLead.D2
                        }
                        // Load report parameters
                        ecgReportSelectedParameters.value = analysis
                            .reportParameters
                            .mapIndexed { index, parameter -> index to parameter }
                            .toMap()
                            .toPersistentMap()
                    }
                }
                .onFailure { error ->
                    logger.e(error) { "Failed to load ecg report; reportId = ${ecgAnalysisRepository.reportId}" }
                    // Unlike the loads above, a report failure only notifies. Startup continues
                    // with default report values and R indexes detected later.
                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgReport)
                }

            // Filtering uses the preset current at this point, after a saved report may have
            // replaced it above.
            val filtered = filterWaveforms(
                waveforms = rawData,
                samplingFrequencies = waveformMetadata.samplingFrequencies,
                filterPipeline = filterPreset.value.pipeline,
            )
            // Assigned before the reprocessing collector exists. That collector drops its first
            // combined value, so this assignment does not cause a second processing.
            filteredData.value = filtered
            // Uses the corrections and Cabrera setting current at this moment; at startup the
            // corrections list is still empty.
            val processed = processWaveforms(
                waveforms = filtered,
                corrections = electrodeInversionCorrections.value,
                useCabrera = preferencesViewModel.useCabreraSystem.value,
                samplingFrequencies = waveformMetadata.samplingFrequencies,
                waveformsSizes = waveformMetadata.waveformsSizes,
            )
            // Processed data is published before the R indexes so that later readers find
            // waveforms for every R list.
            processedData.value = processed
            // With savedRIndexes null the R indexes are detected on the HRV lead. With a list,
            // each waveform takes its saved entry, and any waveform beyond the list's length is
            // detected instead.
            updateChartDataAndRIndexes(processed, waveformMetadata, savedRIndexes)

            // Saved morphology analyses are rebuilt once the R indexes are known.
            savedAnalysis?.let { analysis ->
                val managers = analysis
                    .morphologyAnalysis
                    .toEcgMorphologyAnalysisManagersMap(
                        rIndexes = rIndexes.value,
                        waveformsInfos = waveformMetadata,
                        scope = scope,
                    )
                    .toPersistentMap()
                // The managers are built against the current value of rIndexes and the record's
                // metadata, after processing has finished.
                morphologyAnalysesManagers.value = managers
                // The first manager in the map's iteration order becomes the selection, or null
                // when none were saved.
                selectedMorphologyAnalysisManager.value = managers.values.firstOrNull()
            }

            // The saved report's PDF pages are built again from their definitions.
            val report = loadedReport
            // Only a report with an analysis has page definitions to rebuild.
            if (report?.analysis != null) {
                // Launched as a child so that startup continues with the watchers while the pages
                // are built.
                launch {
                    reportPdfService.createAllPdfPagesFromDefinition(
                        analysisId,
                        ecgAnalysisRecordInfo,
                        report,
                        loadedCardio,
                        processed,
                    ).collect { pdfStates ->
                        loadedPdfOrder.update { pdfStates.map { it.viewPage.id } }
                        // Each emission replaces the whole page list and the saved order at once,
                        // rather than merging with pages generated in the meantime.
                        ecgReportPdfPageStates.update { pdfStates.toPersistentList() }
                    }
                }
            }

            // Later changes to the filters, corrections or lead system are applied from here on;
            // drop(1) skips the values already used above.
            launch {
                // collectLatest cancels a filtering that is still running when another preset
                // arrives. The new filtered data then drives the reprocessing collector.
                filterPreset.drop(1).collectLatest { preset ->
                    filteredData.value = filterWaveforms(
                        waveforms = rawData,
                        samplingFrequencies = waveformsInfos.value.samplingFrequencies,
                        filterPipeline = preset.pipeline,
                    )
                }
            }
            // Processing runs again when any of the filtered data, the corrections or the Cabrera
            // setting changes.
            launch {
                // combine emits once all three have a value, and that first combination equals the
                // inputs startup already processed, hence the drop.
                combine(
                    filteredData,
                    electrodeInversionCorrections,
                    preferencesViewModel.useCabreraSystem,
                ) { waveforms, corrections, useCabrera -> Triple(waveforms, corrections, useCabrera) }
                    .drop(1)
                    .collectLatest { (waveforms, corrections, useCabrera) ->
                        if (waveforms.isEmpty()) return@collectLatest
                        // Infos are read at this moment; they are set once at startup, so every
                        // rerun uses the same sizes and frequencies.
                        val infos = waveformsInfos.value
                        val reprocessed = processWaveforms(
                            waveforms = waveforms,
                            corrections = corrections,
                            useCabrera = useCabrera,
                            samplingFrequencies = infos.samplingFrequencies,
                            waveformsSizes = infos.waveformsSizes,
                        )
                        // Published before the chart rebuild, which keeps the current R indexes
                        // instead of detecting them again.
                        processedData.value = reprocessed
                        // The current R indexes are kept; only the chart data is rebuilt.
                        updateChartDataAndRIndexes(reprocessed, infos, rIndexes.value)
                    }
            }
            // R peaks, morphology analyses and the selected analysis are drawn as chart markers.
            launch {
                // Any change in the four flows runs addChartMarkers again. waveformsInfos is read
                // at that moment rather than combined, since it is already set before this starts.
                combine(
                    baseChartData,
                    rIndexes,
                    morphologyAnalysesManagers,
                    selectedMorphologyAnalysisManager,
                ) { base, indexes, managers, selected ->
                    addChartMarkers(base, indexes, managers, selected, waveformsInfos.value)
                }.collect { chartData.value = it }
            }
            // The heart rates follow the HRV data and selection until the user edits them.
            launch {
                // The manual flag is part of the combination, so clearing it recomputes the rates
                // right away.
                combine(
                    _isHrvManuallyEdited,
                    hrvData,
                    hrvSelectionAbsoluteIndexes,
                ) { manual, hrv, selection -> Triple(manual, hrv, selection) }
                    .collect { (manual, hrv, selection) -> updateHrvHeartRates(manual, hrv, selection) }
            }
            // A language change rebuilds every page, so the report texts follow it.
            launch { stringsRepository.language.drop(1).collect(PdfRegenerationCollector(this@EcgAnalysisServiceImpl)) }
            // A change of the species parameters detects the R indexes again.
            launch { SpeciesPresetWatcher(this@EcgAnalysisServiceImpl).watch() }
            // The summary of the report PDF follows the page states.
            launch {
                // While generateReportPdf runs, exportingReportPdf is true and page updates do not
                // overwrite the export's own Generating, Error or Generated states.
                ecgReportPdfPageStates.collect { pages ->
                    if (!exportingReportPdf.value) {
                        ecgReportPdfState.value = getEcgReportPdfStateFromEcgReportPages(pages)
                    }
                }
            }
        }
    }

    /**
     * Holds the latest cover page build so that a new request cancels the previous one; only cover
     * pages are handled this way.
     */
    private var generateCoverPageJob: Job? = null

    /**
     * Cancelling the scope stops the watchers, page builds, pending loads and model warm-up. Later
     * launches in this scope do not run, since no new scope is created.
     */
    override fun finishAnalysis() {
        logger.d { "Finishing analysis; analysisId = $analysisId" }
        scope.cancel()
    }

    /**
     * Builds a version 1 analysis from the current flow values and saves it under the repository's
     * record and report ids. Pages are saved in the given order, together with the current chart
     * data.
     */
    override suspend fun saveAnalysis(pdfPagesOrder: Set<Uuid>): SaveEcgReportResult {
        logger.d { "Saving analysis; analysisId = $analysisId" }

        // Checked first, so nothing is built or saved without a cardiologist.
        if (laudist.value == null) {
            return SaveEcgReportResult.Error.LaudistIsEmpty
        }

        // The local shadows the flow so that the pages and waveform metadata use one snapshot.
        val waveformsInfos = waveformsInfos.value

        // The rhythm analysis holds a single element covering only the HRV-selected lead.
        val analysis =
            EcgAnalysis.V1(
                reportId = ecgAnalysisRepository.reportId,
                rhythmAnalysis = EcgRhythmAnalysis.V1(
                    listOf(
                        EcgRhythmAnalysis.Element.V1(
                            analysisNumber = 1,
                            rIndexes = rIndexes.value,
                            meanFrequency = hrvMeanHeartRate.value.toFloat(),
                            minFrequency = hrvMinimumHeartRate.value.toFloat(),
                            maxFrequency = hrvMaximumHeartRate.value.toFloat(),
                            selectedLeads = listOf(hrvSelectedLead.value),
                            removedRegions = emptyList(),
                        )
                    )
                ),
                morphologyAnalysis = morphologyAnalysesManagers.value.toEcgMorphologyAnalysisList(),
                reportParameters = ecgReportSelectedParameters.value.values.toList(),
                chartPages = ecgReportPdfPageStates.value.ordered(
                    order = pdfPagesOrder,
                ).toEcgReportChartPageList(
                    ecgChartData = chartData.value,
                    waveformsInfos = waveformsInfos,
                ),
                comments = ecgReportComments.value,
                conclusion = ecgReportConclusion.value,
                waveforms = waveformsInfos.toWaveformMetadataList(),
                filters = filterPreset.value.pipeline.toFilterPipeline(),
            )

        // Each save stamps lastModified with the current time, resets serverSyncTime to 0 and
        // clears syncError; the report id is reused, so saving again writes the same report.
        val report =
            EcgReport(
                examId = ecgAnalysisRepository.recordId,
                reportDate = ecgReportDate.value,
                cardiologistId = laudist.value?.id,
                conclusion = ecgReportConclusion.value,
                comments = ecgReportComments.value,
                analysis = analysis,
                id = ecgAnalysisRepository.reportId,
                deleted = false,
                lastModified = nowUtc(),
                serverSyncTime = 0L,
                syncError = null,
                extraData = null,
            )

        // The repository's result is returned unchanged, whether it succeeds or fails.
        return ecgAnalysisRepository.saveEcgReport(report)
    }

    // Sorts the pages by the position of their id in the given order
    private fun List<EcgReportPagePdfState>.ordered(order: Set<Uuid>): List<EcgReportPagePdfState> {
        // Positions follow the set's iteration order. Example: order {B, A} and pages [A, C, B]
        // give keys 1, null and 0, so the result is [C, B, A]. Each lookup scans the whole order.
        val orderWithIndex = order.withIndex()

        // Pages whose id is not in the order get a null key, and sortedBy puts nulls first.
        // Because the sort is stable, those pages keep their relative order.
        return this
            .sortedBy { page -> orderWithIndex.firstOrNull { it.value == page.viewPage.id }?.index }
    }

    /**
     * Tells whether an original-rate absolute index falls within any analysis. Each manager's
     * first and last relative indexes are mapped onto the record with its waveform's absolute
     * start, and both ends count as inside.
     */
    override fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean {
        val waveformsInfos = waveformsInfos.value
        return morphologyAnalysesManagers.value.values.any { manager ->
            val waveformStart = waveformsInfos.absoluteStartIndexes[manager.waveformIndex]
            val startIndex = convertRelativeIndexToAbsoluteIndex(waveformStart, manager.relativeIndexes.first)
            val endIndex = convertRelativeIndexToAbsoluteIndex(waveformStart, manager.relativeIndexes.last)

            absoluteIndex in startIndex..endIndex
        }
    }

    /**
     * Both ends are original-rate absolute indexes. The result is true when they resolve to
     * different waveform files, which createMorphologyAnalysis refuses.
     */
    override fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean {
        val waveformsSizes = waveformsInfos.value.waveformsSizes
        val firstWaveformData = waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.first)
        val secondWaveformData = waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.last)

        return firstWaveformData.listIndex != secondWaveformData.listIndex
    }

    /**
     * Uses strict comparisons, so a selection that only touches a manager's first or last sample
     * does not overlap, whereas hasMorphologyAnalysisToIndex counts those end samples as inside.
     */
    override fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean {
        val waveformsInfos = waveformsInfos.value
        return morphologyAnalysesManagers.value.values.any { manager ->
            val startIndex = waveformsInfos.absoluteStartIndexes[manager.waveformIndex]
            val managerStartIndex = convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.first)
            val managerEndIndex = convertRelativeIndexToAbsoluteIndex(startIndex, manager.relativeIndexes.last)

            absoluteIndexes.last > managerStartIndex &&
                managerEndIndex > absoluteIndexes.first
        }
    }

    /**
     * Every R index is made absolute with its waveform's start, then counted if it lies in the
     * inclusive range; an empty range gives 0.
     */
    override fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int {
        val rAbsoluteIndexes = rIndexes.value.convertToAbsoluteIndexes(
            waveformsInfos.value.absoluteStartIndexes
        )

        return rAbsoluteIndexes.count { rIndex -> rIndex in absoluteIndexes }
    }

    /**
     * Linear interpolation to a new length, used to bring a selection to the 500 Hz rate the
     * segmentation model expects.
     */
    private fun resample(
        data: FloatArray,
        resampleFactor: Float
    ): FloatArray {
        // The target size is the rounded product; for example, 1000 samples at factor 500 / 250 =
        // 2 give 2000 samples.
        val targetSize = (data.size * resampleFactor).roundToInt()
        return linearInterpolate(
            DoubleArray(data.size) { data[it].toDouble() },
            targetSize
        ).map { it.toFloat() }.toFloatArray()
    }

    /**
     * Builds one average beat from windows aligned on each R peak. The R indexes must be relative
     * to data.
     */
    private fun averageComplexes(
        data: FloatArray,
        rIndexes: List<Int>
    ): FloatArray {
        // With fewer than two R indexes there is nothing to average, and the input is returned
        // unchanged.
        if (rIndexes.size < 2) return data

        val rIndexesSorted = rIndexes.sorted()

        // Each window spans the first R index before its R and data.size minus the last R after
        // it, so the first window starts at 0, the last ends at data.size, and none overruns.
        val furthestLeftBase = rIndexesSorted.first()
        // Example: size 1000 with R at 200, 500 and 800 gives a left base of 200 and a right base
        // of 200. The windows are then 0..400, 300..700 and 600..1000.
        val furthestRightBase = data.size - rIndexesSorted.last()

        // cut partials
        val rIndexesPartials = rIndexesSorted.map { rIndex ->
            data.copyOfRange(
                fromIndex = rIndex - furthestLeftBase,
                toIndex = rIndex + furthestRightBase
            )
        }.toTypedArray()

        // sample-wise arithmetic mean across all partials
        val buffer = FloatArray(rIndexesPartials.size)
        // The mean has the shared window length of left plus right, 400 in the example, with the R
        // peak at offset furthestLeftBase.
        val mean = FloatArray(furthestLeftBase + furthestRightBase)
        // Offset by offset, the buffer is refilled with that offset from every window before
        // averaging.
        for (j in mean.indices) {
            rIndexesPartials.forEachIndexed { i, partial ->
                buffer[i] = partial[j]
            }
            // Each output sample is the arithmetic mean of the same offset across all windows, so
            // the output keeps a single R position.
            mean[j] = Averages.getArithmeticMean(buffer)
        }

        return mean
    }

    /**
     * Turns a down-sampled chart selection into a morphology analysis. It maps the selection back
     * to one waveform and slices every lead, averages them if requested, and segments D2 at 500
     * Hz. The markers are scaled back to the waveform's rate before the manager is stored and
     * selected.
     */
    override fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    ): MorphologyAnalysisCreatorResult {
        // Set before any check so the UI sees Creating even on the early error returns.
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Creating }
        // An empty range reports the same too-short error as a short selection, without touching
        // any data.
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
        // The down-sampled chart range is mapped back to original-rate absolute indexes before any
        // lookup.
        val absoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
            downSampledAbsoluteIndexes,
            waveformsInfos
        )

        val waveformIndexAndRelativeIndexFirstIndex = waveformsSizes.findWaveformIndexAndRelativeIndex(
            absoluteIndexes.first
        )
        val waveformIndexAndRelativeIndexLastIndex = waveformsSizes.findWaveformIndexAndRelativeIndex(
            absoluteIndexes.last
        )
        val waveformIndex = waveformIndexAndRelativeIndexFirstIndex.listIndex
        // A selection spanning two waveform files is refused because every analysis lives inside
        // one waveform's relative range.
        if (waveformIndex != waveformIndexAndRelativeIndexLastIndex.listIndex) {
            val result = MorphologyAnalysisCreatorResult.Error.SelectionIsOverTwoWaveforms

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        // Processed data is used, so the analysis sees the corrected leads and derived limb leads.
        val waveform = processedData.value[waveformIndex]
        val waveStartIndex = waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        val waveformIndexes =
            waveStartIndex..waveformIndexAndRelativeIndexLastIndex.relativeIndex
        // D2 is required because the segmentation runs on it.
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
            // Both ends of the selection are inclusive.
            it <= waveformIndexes.last && waveformIndexes.first <= it
        }.map {
            // Shifted to the selection start; for example, selection 1000..2000 with R at 1200 and
            // 1800 gives 200 and 800.
            it - waveStartIndex
        }

        // Every lead is cut to the same relative range. When averaging, all leads use the same R
        // positions, so they keep equal lengths.
        val complexesData = waveform.data.mapValues {
            val selectedData = it.value.sliceArray(waveformIndexes)

            if (shouldBePromediated) {
                averageComplexes(selectedData, rIndexes)
            } else {
                selectedData
            }
        }
        // D2 was checked on the full waveform above, and mapValues keeps every key.
        val d2Data = complexesData[EcgLead.D2]!!

        val originalSamplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex]
        // With averaging, the checked length is the averaged window, which can be shorter than the
        // selection.
        val selectionDuration = d2Data.size.sampleIndexToDuration(originalSamplingFrequency)
        // The minimum is the duration of 100 samples at 500 Hz. The selection must last at least
        // that long at its own rate, which matches the 100 reported in the error.
        val minDuration = 100.sampleIndexToDuration(500f)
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

        // The model type follows the patient's species, from the record infos or the species given
        // at creation.
        val modelType = segmentationAiModel.value

        // The creator is obtained from Koin here, on each call.
        val segmentator = get<EcgMorphologyAnalysisCreator>()
        // The model receives the whole D2 signal of the selection, already at 500 Hz.
        val creatorResult =
            segmentator.create(
                modelType = modelType,
                indexes = 0..toModel.size,
                data = toModel,
            )


        // A segmentation error is wrapped and returned, and no manager is created.
        if (creatorResult is EcgMorphologyAnalysisCreatorResult.Error) {
            val result = MorphologyAnalysisCreatorResult.Error.Segmentation(creatorResult.error)

            this@EcgAnalysisServiceImpl.morphologyAnalysisState.update {
                EcgMorphologyAnalysisState.Finished(
                    result = result,
                )
            }

            return result
        }
        // After the error branch only Success remains for this cast.
        creatorResult as EcgMorphologyAnalysisCreatorResult.Success

        val morphologyAnalysis = creatorResult.markersIndexes


        // Marker indexes come back at 500 Hz and are scaled by 1 / resampleFactor to the
        // waveform's own rate; for example, factor 2 halves them.
        val markersDownSampledIndexes = morphologyAnalysis.upSampledIndexes(1 / resampleFactor)

        // With R peaks in the selection the cut-off is the first of them, as a waveform-relative
        // index; otherwise it is the selection start.
        val previousRIndexesFilter = if (rIndexes.isNotEmpty()) {
            rIndexes.first() + waveStartIndex
        } else {
            waveformIndexAndRelativeIndexFirstIndex.relativeIndex
        }
        // Only HRV points of this waveform at or before the cut-off are kept, and their lastRRinMs
        // values are passed on.
        val previousRr = hrvData.value[waveformIndex].filter {
            it.rIndex <= previousRIndexesFilter
        }.map {
            it.lastRRinMs
        }
        val qtcAlgorithm = preferencesViewModel.qtcAlgorithm.value
        // The new number is one more than the last key in the map's iteration order, or 1 for an
        // empty map.
        val lastKey = morphologyAnalysesManagers.value.keys.lastOrNull() ?: 0
        val analysisNumber = lastKey + 1
        // The manager gets the un-averaged relative range of the selection even when its leads are
        // averaged, so its area marker covers the region that was selected. Every lead shares the
        // D2 marker indexes.
        val manager = EcgMorphologyAnalysisManagerImpl(
            analysisNumber = analysisNumber,
            waveformIndex = waveformIndex,
            relativeIndexes =
                waveformIndexAndRelativeIndexFirstIndex.relativeIndex..
                        waveformIndexAndRelativeIndexLastIndex.relativeIndex,
            leadsData = complexesData,
            isAveraged = shouldBePromediated,
            samplingFrequency = originalSamplingFrequency,
            scope = scope.childSupervisorScope {
                // Each manager gets its own child supervisor scope of the service scope, named
                // with its analysis number.
                CoroutineName("EcgMorphologyAnalysisManager $analysisNumber")
            },
            previousRr = previousRr,
            qtcCalculatorAlgorithm = qtcAlgorithm,
            analysisMethod = EcgComplexAxisMethod.SANTILLI,
            markersMap = complexesData.keys.associateWith { markersDownSampledIndexes },
        )
        // Storing and selecting the manager redraws the chart markers with the new area shown as
        // selected.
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
                morphologyAnalysisNumber = analysisNumber,
                missingWaves = creatorResult.missingWaves
            )

        // The success state carries the new number and the waves the model did not find.
        morphologyAnalysisState.update {
            EcgMorphologyAnalysisState.Finished(
                result =
                    result
            )
        }


        return result

    }

/**
 * Only the creation state is reset; the managers are left as they are.
 */
override fun resetMorphologyAnalysisState() {
        morphologyAnalysisState.update { EcgMorphologyAnalysisState.Idle }
    }

/**
 * The manager is disposed before removal. An unknown number changes nothing except reselecting the
 * last remaining manager.
 */
override fun deleteMorphologyAnalysis(analysisNumber: Int) {
        val analysisManager = morphologyAnalysesManagers.value[analysisNumber]
        analysisManager?.dispose()
        morphologyAnalysesManagers.update {
            it.remove(analysisNumber)
        }
        selectedMorphologyAnalysisManager.update {
            // The selection moves to the last remaining manager in iteration order, or to null,
            // even if the deleted one was not selected.
            morphologyAnalysesManagers.value.values.lastOrNull()
        }
    }

/**
 * An unknown number clears the selection.
 */
override fun selectMorphologyAnalysis(analysisNumber: Int) {
        selectedMorphologyAnalysisManager.update {
            morphologyAnalysesManagers.value[analysisNumber]
        }
    }

override fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int) {
        // The selection is cleared first, so it stays null if no manager matches.
        selectedMorphologyAnalysisManager.update { null }
        val waveformsInfos = waveformsInfos.value
        // The clicked index is resolved inside the lambda, once for each manager checked.
        val manager = morphologyAnalysesManagers.value.values.firstOrNull { analysisManager ->
            val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
                .findWaveformIndexAndRelativeIndex(absoluteIndex)

            // A manager on another waveform than the clicked one is skipped.
            waveformIndex == analysisManager.waveformIndex &&
                relativeIndex in analysisManager.relativeIndexes
        }

        selectedMorphologyAnalysisManager.update {
            manager
        }
    }

/**
 * Returns the range relative to the analysis's waveform, not absolute indexes; an unknown number
 * gives null.
 */
override fun getMorphologyAnalysisIndexes(analysisNumber: Int): IntRange? {
        val manager = morphologyAnalysesManagers.value[analysisNumber]
        return manager?.relativeIndexes
    }

/**
 * Returns the samples of the current HRV lead in one processed waveform, or null if the index is
 * out of range or the lead is missing.
 */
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

/**
 * A click toggles an R peak: near an existing one it removes it, otherwise it adds one at a nearby
 * local peak of the HRV lead. Either way it lets the heart rates be computed automatically again.
 */
override fun updateRIndex(absoluteIndex: Int) {
        _isHrvManuallyEdited.update { false }
        val waveformsInfos = waveformsInfos.value
        val (waveformIndex, relativeIndex) = waveformsInfos.waveformsSizes
            .findWaveformIndexAndRelativeIndex(absoluteIndex)

        // The absolute index is resolved to a waveform first, so the distances below use that
        // waveform's own sampling rate.
        val samplingFrequency = waveformsInfos.samplingFrequencies[waveformIndex]
        val minimumDistanceSamples = 50.milliseconds.toSampleIndexes(samplingFrequency)
        // The deletion radius is twice the 50 ms sample count, so an R peak within about 100 ms on
        // either side of the click is removed.
        val deletionRegionIndexes = minimumDistanceSamples * 2

        // An existing R index close to the clicked position is removed instead of adding a new one
        val nearestIndexToDelete = rIndexes.value[waveformIndex]
            .filter { waveformIndex -> abs(waveformIndex - relativeIndex) <= deletionRegionIndexes }
            .minByOrNull { nearestWaveformIndex -> abs(nearestWaveformIndex - relativeIndex) }

        // Removing takes priority, so a click never both deletes and inserts.
        if (nearestIndexToDelete != null) {
            deleteRIndex(waveformIndex, nearestIndexToDelete)
            return
        }

        // Does nothing when the waveform or the selected lead is missing.
        val waveformData = getWaveformData(waveformIndex) ?: return

        // The search window is about 40 ms centred on the click. It is clipped to the waveform's
        // bounds, so near an edge it is shorter.
        val searchRegionSamples = 40.milliseconds.toSampleIndexes(samplingFrequency)

        // The window start is clamped at 0.
        val searchStart = max(0, relativeIndex - (searchRegionSamples / 2))
        // The window end is clamped at the last sample.
        val searchEnd = min(waveformData.size - 1, relativeIndex + (searchRegionSamples / 2))
        val regionData = waveformData.sliceArray(searchStart..searchEnd)

        // Fewer than three samples leave too little for a derivative, so the click is ignored
        // rather than inserted at its raw position.
        if (regionData.size < 3) {
            return
        }
        // First differences of the window; their sign changes mark local extrema.
        val derivative = diff(regionData, 1)
        if (derivative.isEmpty()) {
            return
        }
        // Negative entries mark the derivative zero crossings that are kept as candidates
        val zeroCrossingIndices = findZeroCrossingIndices(derivative)
            .filter { it < 0 }
            .map { index -> abs(index) }

        // Crossing positions are shifted by searchStart back to waveform-relative indexes, and the
        // one closest to the click wins.
        if (zeroCrossingIndices.isNotEmpty()) {
            val closestToClick = zeroCrossingIndices
                .map { index -> index + searchStart }
                .minBy { index -> abs(index - relativeIndex) }
            insertRIndex(waveformIndex, closestToClick)
        } else {
            // Without any kept crossing, the clicked position itself is inserted.
            insertRIndex(waveformIndex, relativeIndex)
        }
    }

/**
 * Each manual edit locks all three rates against automatic updates until resetHrvHeartRates runs
 * or an R index is clicked.
 */
override fun updateMinHeartRate(minHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMinimumHeartRate.update { minHeartRate }
    }

/**
 * Locks all three rates in the same way as the minimum.
 */
override fun updateMeanHeartRate(meanHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMeanHeartRate.update { meanHeartRate }
    }

/**
 * Locks all three rates in the same way as the minimum.
 */
override fun updateMaxHeartRate(maxHeartRate: Int) {
        _isHrvManuallyEdited.update { true }
        hrvMaximumHeartRate.update { maxHeartRate }
    }

/**
 * Removes the first equal value only. Every list is copied, so the flow receives a new value and
 * its collectors run.
 */
private fun deleteRIndex(waveformIndex: Int, relativeIndex: Int) {
        _unsortedRIndexes.update { listOfRIndex ->
            val toUpdate = listOfRIndex.map { it.toMutableList() }
            toUpdate[waveformIndex].remove(relativeIndex)
            toUpdate
        }
    }

// Inserts the R index before the first larger one of the waveform, or appends it.
    private fun insertRIndex(waveformIndex: Int, relativeIndex: Int) {
        // Copying the lists gives the flow a new value, and it also keeps the previous lists
        // unchanged for any reader still holding them.
        _unsortedRIndexes.update { prev ->
            val toUpdate = prev.map { it.toMutableList() }
            val list = toUpdate[waveformIndex]
            // On a sorted list this keeps the order; for example, inserting 450 into [100, 400,
            // 700] gives [100, 400, 450, 700].
            val index = list.indexOfFirst { it > relativeIndex }

            if (index >= 0) {
                list.add(index, relativeIndex)
            } else {
                list.add(relativeIndex)
            }

            toUpdate
        }
    }

/**
 * The new range reaches updateHrvHeartRates through the combined collector, unless the rates were
 * edited by hand.
 */
override fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?) {
        hrvSelectionAbsoluteIndexes.update {
            absoluteIndexes
        }
    }

/**
 * Works on a copy of the current favorites and writes the whole map back to the preferences.
 * Adding does not check for an existing entry, so favoriting twice stores the type twice. Removing
 * drops one occurrence.
 */
override fun updateReportAnalysesFavoriteParameter(
        lead: EcgLead,
        parameterType: EcgComplexParameterType,
        favorite: Boolean
    ) {
        val favoriteParameters = reportAnalysisFavoriteParameters.value.toMutableMap()
        val list = favoriteParameters.getOrPut(lead) { emptyList() }.toMutableList()
        if (favorite) {
            list.add(parameterType)
        } else {
            list.remove(parameterType)
        }
        favoriteParameters[lead] = list
        preferencesViewModel.setEcgAnalysisReportFavoriteParameters(favoriteParameters)
    }

/**
 * A null id clears the cardiologist at once. Otherwise loading runs asynchronously, and a failed
 * load also results in null through getOrNull.
 */
override fun updateLaudistId(laudistId: Uuid?) {
        if (laudistId == null) {
            laudist.update { null }
            return
        }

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
     * Looks the phrase up in the current list and appends it and a space; an unknown id leaves the
     * conclusion untouched.
     */
    override fun insertSelectedPhraseIdToConclusion(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportConclusion.value + selectedPhrase.phrase + " " }
            ?.let { updatedConclusion -> updateEcgReportConclusion(updatedConclusion) }
    }

/**
 * Same as for the conclusion, applied to the comments.
 */
override fun insertSelectedPhraseIdToComments(phraseId: Uuid) {
        (reportPhraseBankList.value
            .firstOrNull { it.id == phraseId })
            ?.let { selectedPhrase -> ecgReportComments.value + selectedPhrase.phrase + " " }
            ?.let { updatedComments -> updateEcgReportComments(updatedComments) }
    }

/**
 * A suggested parameter replaces the entry with the same type. Any other parameter, or a suggested
 * one with no match, gets the largest key plus one, or 0 for an empty map. With the defaults at
 * keys 0 and 1, a suggested T polarity replaces key 1, and a non-suggested parameter goes to key
 * 2.
 */
override fun selectEcgReportParameter(parameter: EcgReportParameter) {
        ecgReportSelectedParameters.update { currentParameters ->
            val nextAvailableKey = (currentParameters.keys.maxOrNull() ?: -1) + 1

            val key  = if (parameter.isSuggested()) {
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
        // A null key falls back to max + 1; keys {0, 2} give 3.
        val key = parameterKey ?: ((ecgReportSelectedParameters.value.keys.maxOrNull() ?: -1) + 1)

        ecgReportSelectedParameters.update { currentParameters ->
            currentParameters.put(key, parameter)
        }
    }

/**
 * An absent key leaves the map unchanged.
 */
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
        // Runs in the background. The lead change is applied first, inside the launched coroutine,
        // so it also affects clicks made after the detection finishes.
        scope.launch {
            hrvSelectedLead.update { lead }
            val infos = waveformsInfos.value
            val waveformsSizes = infos.waveformsSizes
            // 0..<totalSamples covers every sample of the record.
            val absoluteIndexes = hrvSelectionAbsoluteIndexes.value ?: (0..<infos.totalSamples)
            val (firstWaveformIndex, firstRelativeIndex) =
                waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.first)
            val (lastWaveformIndex, lastRelativeIndex) =
                waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.last)
            // Example: sizes [1000, 1000] and selection 800..1200 redo waveform 0 over 800..999
            // and waveform 1 over 0..200. Indexes outside those ranges stay, and waveforms outside
            // the selection are copied unchanged.
            val newRIndexes = rIndexes.value.mapIndexed { waveformIndex, indexes ->
                val changeWaveform = waveformIndex in firstWaveformIndex..lastWaveformIndex
                val firstIndex = if (waveformIndex == firstWaveformIndex) firstRelativeIndex else 0
                val lastIndex = if (waveformIndex == lastWaveformIndex) lastRelativeIndex
                else waveformsSizes[waveformIndex] - 1
                indexes.toMutableList().apply {
                    if (changeWaveform) {
                        removeAll { it in firstIndex..lastIndex }
                        val processedWaveform = processedData.value[waveformIndex]
                        // getValue throws when the waveform lacks the lead, which ends this
                        // coroutine without any change to the R indexes.
                        val croppedData = processedWaveform.data.getValue(lead)
                            .filterIndexed { index, _ -> index in firstIndex..lastIndex }
                            .toFloatArray()
                        // Detected indexes are relative to the cropped data, shift them back to the waveform
                        val rRelativeIndexes = croppedData.calculateRIndexes(
                            speciesParamsPreset.value.toSigProcParams(),
                            processedWaveform.samplingFrequency.roundToInt()
                        ).map { it + firstIndex }
                        // New indexes are appended at the end, so the list is no longer sorted;
                        // rIndexes sorts it for readers.
                        addAll(rRelativeIndexes)
                    }
                }
            }
            // Replacing the whole list updates the chart markers, HRV data and heart rates through
            // their collectors.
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
        // Any cover page still building is cancelled first, so only the latest request emits
        // states.
        generateCoverPageJob?.cancel()
        // Each state emitted while building is stored by page id as it arrives.
        generateCoverPageJob = scope.launch {
            reportPdfService.buildCoverPagePdf(
                reportId = analysisId,
                recordInfos = recordInfos,
                cardiologist = cardiologist,
                reportComments = reportComments,
                reportConclusion = reportConclusion,
                reportParameters = reportParameters
            ).collectLatest { updateEcgReportPdfPageStatesWithNewState(it) }
        }
    }

    /**
     * Builds a miniholter page for one lead from the down-sampled chart data, with its separators
     * as page-relative positions. It returns silently when there are no record infos or no chart
     * data for the lead.
     */
    override fun generateEcgReportMiniholterPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ) {
        // Both checks run at call time, before launching.
        val recordInfos = loadedRecordInfo.value ?: return
        val waveformData: WaveformData.Static = chartData.value[lead] ?: return
        scope.launch {
            val chartSamplingFrequency = waveformsInfos.value.chartSamplingFrequency

            // Only the upper end is clamped to the stored samples.
            val leadData = waveformData.data.storage.asList().subList(
                fromIndex = downSampledAbsoluteIndexes.first,
                toIndex = (downSampledAbsoluteIndexes.last + 1).coerceAtMost(waveformData.data.storage.size),
            )

            // Separator positions relative to the start of the selected range
            val waveformSeparators = waveformData.markers.filterIsInstance<MarkerData.Line>()
                .filter { it.index in downSampledAbsoluteIndexes }
                .map { it.index - downSampledAbsoluteIndexes.first }

            // Every state the builder emits replaces the stored state for this page id.
            reportPdfService.buildMiniHolterWaveformChartPagePdf(
                reportId = analysisId,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                leadName = lead.displayName(useCabrera = preferencesViewModel.useCabreraSystem.value),
                speed = speed,
                gain = gain,
                leadData = leadData,
                samplingFrequency = chartSamplingFrequency,
                recordInfos = recordInfos,
                waveformSeparatorIndexes = waveformSeparators,
                filters = filterPreset.value.pipeline.toFilterPipeline(),
                chartLines = chartLines,
                orientation = orientation,
                pageId = pageId,
            ).collect { updateEcgReportPdfPageStatesWithNewState(it) }
        }
    }

    /**
     * Builds a page with several leads drawn in parallel from the same down-sampled range.
     */
    override fun generateEcgReportParallelPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        pageId: Uuid
    ) {
        // Without record info the call returns silently.
        val info = loadedRecordInfo.value ?: return
        // The lead data and the Cabrera setting are read at call time, before launching.
        val waveformData = chartData.value.filterKeys { it in leads }
        // Returns when none of the requested leads has chart data. Requested leads missing from
        // the chart are simply left out.
        if (waveformData.isEmpty()) return
        val useCabreraSystem = preferencesViewModel.useCabreraSystem.value
        scope.launch {
            val chartSamplingFrequency = waveformsInfos.value.chartSamplingFrequency
            // Leads are ordered by Cabrera or standard order and labelled with display names; each
            // list is cut at its own stored size.
            val leadsData =
                waveformData.toList().sortedBy(useCabreraSystem).map { (lead, waveform) ->
                    val lastIndexExclusive =
                        (downSampledAbsoluteIndexes.last + 1).coerceAtMost(waveform.data.storage.size)
                    lead.displayName(useCabreraSystem) to
                        waveform.data.storage.asList()
                            .subList(downSampledAbsoluteIndexes.first, lastIndexExclusive)
                }
            // Separators come from the first selected lead's line markers only, shifted to
            // page-relative positions.
            val waveformSeparators = waveformData.values.first().markers
                .filterIsInstance<MarkerData.Line>()
                .filter { it.index in downSampledAbsoluteIndexes }
                .map { it.index - downSampledAbsoluteIndexes.first }
            reportPdfService.buildParallelWaveformChartPagePdf(
                reportId = analysisId,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                speed = speed,
                gain = gain,
                samplingFrequency = chartSamplingFrequency,
                leadsData = leadsData,
                recordInfos = info,
                waveformSeparatorIndexes = waveformSeparators,
                filters = filterPreset.value.pipeline.toFilterPipeline(),
                orientation = orientation,
                pageId = pageId
            ).collect { updateEcgReportPdfPageStatesWithNewState(it) }
        }
    }

    /**
     * Builds the HRV page from the current HRV data limited to the given absolute range; the heart
     * rates are passed in rather than read from the flows.
     */
    override fun generateEcgReportHrvPdfPage(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        pageId: Uuid
    ) {
        // Returns silently when there are no record infos.
        val info = loadedRecordInfo.value ?: return
        val wInfos = waveformsInfos.value
        // With no waveform files the HRV page is skipped.
        if (wInfos.waveformsSizes.isEmpty()) return
        scope.launch {
            // HRV list i belongs to waveform i; each R index is made absolute with that waveform's
            // start and kept only if it lies on this page.
            val hrvData = hrvData.value.mapIndexed { index, hrv ->
                val waveformAbsoluteFirstIndex = wInfos.absoluteStartIndexes[index]
                hrv.filter { hrvValue ->
                    convertRelativeIndexToAbsoluteIndex(waveformAbsoluteFirstIndex, hrvValue.rIndex) in absoluteIndexes
                }
            }
            // The filtered HRV lists keep one entry per waveform, even when an entry is empty.
            reportPdfService.buildHrvPagePdf(
                reportId = analysisId,
                absoluteIndexes = absoluteIndexes,
                hrvData = hrvData,
                histogramStep = histogramStep,
                minimumHeartRate = minimumHeartRate,
                meanHeartRate = meanHeartRate,
                maximumHeartRate = maximumHeartRate,
                recordInfos = info,
                waveformsInfos = wInfos,
                pageId = pageId
            ).collect { updateEcgReportPdfPageStatesWithNewState(it) }
        }
    }

    /**
     * Inserts or replaces the state for a page, keyed by the page id. An existing page keeps its
     * position in the list; a page id not seen before is appended at the end.
     */
    private fun updateEcgReportPdfPageStatesWithNewState(state: EcgReportPagePdfState) {
        // An existing page is replaced in place with set, so a rebuilt page keeps its position; a
        // new id is added at the end.
        ecgReportPdfPageStates.update { states ->
            val index = states.indexOfFirstOrNull { it.viewPage.id == state.viewPage.id }
            if (index != null) states.set(index, state) else states.add(state)
        }
    }

    override fun deleteEcgReportPdfPage(id: Uuid) {
        logger.d { "Delete pdf page id $id" }
        // Only the stored state is removed; a build still running for that id adds the page back
        // when it emits.
        ecgReportPdfPageStates.update { states -> states.filterNot { it.viewPage.id == id }.toPersistentList() }
    }

    /**
     * Rebuilds a stored page from its definition with the current data. Waveform and HRV pages
     * pass their own id, so the new states replace the old one; a cover page is rebuilt through
     * generateCoverPage with the current report values.
     */
    override fun tryGeneratePdfPageAgain(id: Uuid) {
        logger.d { "Try generate pdf page id $id" }
        val state = ecgReportPdfPageStates.value.firstOrNull { it.viewPage.id == id } ?: return

        when (val page = state.viewPage) {
            is EcgReportViewPage.CoverPage -> {
                // A cover page can't be rebuilt without the record info.
                loadedRecordInfo.value?.also { record ->
                    generateCoverPage(
                        recordInfos = record,
                        cardiologist = laudist.value,
                        reportComments = ecgReportComments.value,
                        reportConclusion = ecgReportConclusion.value,
                        reportParameters = ecgReportSelectedParameters.value.values.toList()
                    )
                } ?: emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            is EcgReportViewPage.Waveform.MiniHolter -> {
                // An unparseable lead name sends a failure notification instead of rebuilding.
                EcgLead.parseOrNull(page.leadName)?.also { lead ->
                    generateEcgReportMiniholterPdfPage(
                        downSampledAbsoluteIndexes = page.downSampledAbsoluteIndexes,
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
                // One unparseable lead name aborts the whole retry for this page.
                val leads = page.leadsNames.map {
                    // The return exits tryGeneratePdfPageAgain itself, because the lambda passed
                    // to map is inline.
                    EcgLead.parseOrNull(it) ?: run {
                        emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                        return
                    }
                }.toSet()

                generateEcgReportParallelPdfPage(
                    downSampledAbsoluteIndexes = page.downSampledAbsoluteIndexes,
                    leads = leads,
                    speed = page.speed,
                    gain = page.gain,
                    orientation = page.orientation,
                    pageId = page.id
                )
            }

            is EcgReportViewPage.Hrv -> {
                // HRV pages are rebuilt with the heart rates stored in the page, not the current
                // ones.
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

    /**
     * Exports the report: it retries every page that is not yet generated, waits until all pages
     * finish, and merges them in the given order into pdfPath. The merged file is then opened.
     */
    override fun generateReportPdf(
        pdfPath: Path,
        pdfPagesOrder: Set<Uuid>
    ) {
        // Runs asynchronously, so the caller returns at once. The outcome arrives through a
        // notification and the report PDF state.
        scope.launch {
            // Set before anything else, so the page-state collector stops touching the summary
            // during the export.
            exportingReportPdf.value = true
            ecgReportPdfState.value = EcgReportPdfState.Generating
            val pagesStates = ecgReportPdfPageStates.value.ordered(pdfPagesOrder)

            // Every page not yet generated, whether failed or still generating, is requested again
            // before waiting.
            pagesStates
                .filterNot { it.status is EcgReportPdfStatus.Generated }
                .forEach { tryGeneratePdfPageAgain(it.viewPage.id) }

            // Wait for pages be generated
            val ordered = ecgReportPdfPageStates.waitAllPagesFinish().ordered(pdfPagesOrder)

            // A single page that isn't generated, or having no pages, fails the whole report, and
            // nothing is merged.
            if (ordered.isEmpty() || ordered.any { it.status !is EcgReportPdfStatus.Generated }) {
                // An empty page list gets its own message; otherwise the summary is derived from
                // the page states.
                ecgReportPdfState.value = if (ordered.isEmpty()) {
                    EcgReportPdfState.Error(
                        BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                        "The report has no pages",
                    )
                } else {
                    getEcgReportPdfStateFromEcgReportPages(ordered)
                }
                // Cleared before returning, so the page states drive the summary again.
                exportingReportPdf.value = false
                // Any failure to export sends the same notification.
                emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                return@launch
            }

            // The check above ensures every page is Generated here, so no page is dropped.
            val successfullyGeneratedPages = ordered
                .map { it.status }
                .filterIsInstance<EcgReportPdfStatus.Generated>()
                .map { it.data }

            // Each merge state is mirrored into the summary. On Generated the file is opened and
            // success notified; a failure to open only notifies, and the summary stays Generated.
            reportPdfService.mergePagesToSinglePdf(successfullyGeneratedPages, pdfPath).collect { pdfState ->
                ecgReportPdfState.value = pdfState
                when (pdfState) {
                    is EcgReportPdfState.Generated -> {
                        try {
                            // May throw, for example on a file system error, which the catch turns
                            // into a failure notification.
                            resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                                pdfPath,
                                appSettings.tempData,
                                appSettings.fileSystem,
                            )
                            emitNotification(EcgAnalysisHandlerNotification.GeneratedReportPdf)
                        } catch (e: Exception) {
                            logger.e(e) { "Failed to open file in path: $pdfPath" }
                            emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                        }
                    }
                    is EcgReportPdfState.Error -> emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                    // Intermediate states are only mirrored.
                    EcgReportPdfState.Generating, EcgReportPdfState.Idle -> Unit
                }
            }
            // Reached once the merge flow completes, which hands the summary back to the
            // page-state collector.
            exportingReportPdf.value = false
        }
    }

    /**
     * Appends to the list; the reprocessing collector then processes the data again with the new
     * list.
     */
    override fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType) {
        electrodeInversionCorrections.update { it + correction }
    }

    /**
     * The preset collector filters again from the raw data, which then leads to reprocessing.
     */
    override fun useFilterPreset(preset: EcgAnalysisFiltersPreset) {
        filterPreset.update { preset }
    }

    /**
     * The new parameters also apply to later detectRIndexes calls and to chart rebuilds without
     * known R indexes.
     */
    override fun useSpeciesParamsPreset(preset: SpeciesParamsPreset) {
        speciesParamsPreset.update { preset }
    }

    override fun resetHrvHeartRates() {
        // Clearing the manual flag lets the rates be computed from the HRV data again.
        _isHrvManuallyEdited.update { false }
        // Recomputes right away with the current data and selection.
        updateHrvHeartRates(false, hrvData.value, hrvSelectionAbsoluteIndexes.value)
    }

    /**
     * Removes by position, so removing index 1 from [A, B, A] leaves [A, A]; an index out of range
     * changes nothing.
     */
    override fun removeLeadInversionCorrection(index: Int) {
        electrodeInversionCorrections.update { currentList: List<ElectrodeInversionCorrectionType> ->
            currentList.filterIndexed { i, _ -> i != index }
        }
    }

    /**
     * Rebuilds the down-sampled chart data from the processed waveforms, with a line marker at
     * the start of every waveform but the first. The R indexes are taken from [knownRIndexes]
     * when given, otherwise detected on the HRV lead of each waveform.
     */
    private fun updateChartDataAndRIndexes(
        processed: List<AnalysisWaveform>,
        infos: AnalysisWaveformsInfos,
        knownRIndexes: List<List<Int>>?,
    ) {
        // With no waveforms nothing changes, including the state.
        if (processed.isEmpty()) return
        state.update { EcgAnalysisState.Processing }
        // The chart buffers are sized to the sum of the down-sampled sizes and take their leads
        // from the first waveform; a later waveform missing a lead adds no samples for it.
        val downSampledWaveforms = processed.downSampled(infos)
        val newChartData = downSampledWaveforms.first().data.mapValues {
            WaveformData.Static(data = CircularFloatArray(infos.downSampledSizes.sum(), growable = false, growthFactor = 1))
        }
        // Known lists are taken per waveform. Waveforms without one are detected on
        // hrvSelectedLead, or get an empty list when that lead is missing.
        val processedRIndexes = processed.mapIndexed { waveformIndex, processedWaveform ->
            knownRIndexes?.getOrNull(waveformIndex) ?: run {
                val (indexes, duration) = measureTimedValue {
                    processedWaveform.data[hrvSelectedLead.value]
                        ?.calculateRIndexes(
                            speciesParamsPreset.value.toSigProcParams(),
                            processedWaveform.samplingFrequency.roundToInt(),
                        )
                        ?: emptyList()
                }
                logger.t { "Calculated R indexes for waveform index: $waveformIndex; lead: ${hrvSelectedLead.value}; duration: $duration" }
                indexes
            }
        }
        // Waveforms are appended in order into the non-growable buffers. Every waveform after the
        // first adds a line marker at its start, which the page generators use as separators.
        downSampledWaveforms.forEachIndexed { waveformIndex, downSampledWaveform ->
            newChartData.forEach { (lead, buffer) ->
                downSampledWaveform.data[lead]?.let { buffer.data.addData(it) }
                if (waveformIndex != 0) {
                    buffer.markers.add(MarkerData.Line(downSampledWaveform.absoluteStartIndex))
                }
            }
        }
        // recordLeads comes from the first waveform only.
        recordLeads.update { processed.first().data.keys }
        baseChartData.update { newChartData }
        // The R indexes are published after the base chart, so the marker collector sees both, and
        // Ready is set last.
        _unsortedRIndexes.update { processedRIndexes }
        state.update { EcgAnalysisState.Ready }
    }

    /**
     * Adds the R peaks as point markers and each morphology analysis as an area marker (the
     * selected one marked as selected) to a copy of the base chart data.
     */
    private fun addChartMarkers(
        base: Map<EcgLead, WaveformData.Static>,
        rPeakIndexes: List<List<Int>>,
        managers: Map<Int, EcgMorphologyAnalysisManager>,
        selectedManager: EcgMorphologyAnalysisManager?,
        infos: AnalysisWaveformsInfos,
    ): Map<EcgLead, WaveformData.Static> {
        // With no base data or no waveform metadata the input is returned unchanged, without
        // markers.
        if (base.isEmpty() || infos.analysisWaveformsMetadata.isEmpty()) return base
        // An R list without a matching waveform start is skipped.
        val pointMarkers: List<MarkerData> = rPeakIndexes
            .mapIndexed { waveformIndex, indexes ->
                val start = infos.absoluteStartIndexes.getOrNull(waveformIndex) ?: return@mapIndexed emptyList()
                indexes
                    .convertToAbsoluteIndexes(start)
                    .map { MarkerData.Point(convertOriginalAbsoluteIndexToDownSampledIndex(it, infos)) }
            }
            .flatten()
        // Each analysis becomes one area over its absolute range, converted to down-sampled
        // indexes.
        val areaMarkers: List<MarkerData> = managers.values.map { manager ->
            val absoluteIndexes = manager.relativeIndexes
                .toAbsoluteIndexes(infos.absoluteStartIndexes[manager.waveformIndex])
            MarkerData.Area(
                convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(absoluteIndexes, infos),
                color = MORPHOLOGY_AREA_COLOR,
                selected = manager == selectedManager,
            )
        }
        // Only the line separators are kept from the base markers, so points and areas from an
        // earlier call are replaced rather than stacked.
        return base.mapValues { (_, data) ->
            val markers = data.markers.filterIsInstance<MarkerData.Line>().toMutableList<MarkerData>()
            markers.addAll(pointMarkers)
            markers.addAll(areaMarkers)
            data.copy(markers = markers)
        }
    }

    /**
     * Recomputes the minimum, mean and maximum heart rate from the HRV points inside the selection
     * (or the whole record), unless the user has edited them by hand.
     */
    private fun updateHrvHeartRates(
        isManuallyEdited: Boolean,
        hrvData: List<List<HrvPoint>>,
        selectionAbsoluteIndexes: IntRange?,
    ) {
        // Returns at once while the rates are edited by hand.
        if (isManuallyEdited) return
        val infos = waveformsInfos.value
        // Without any HRV point or waveform the previous rates stay.
        if (hrvData.none { it.isNotEmpty() } || infos.waveformsSizes.isEmpty()) return
        val absoluteIndexes = selectionAbsoluteIndexes ?: (0..<infos.totalSamples)
        // HRV points are filtered by absolute position with their waveform's start, and toRRList
        // then turns the selected lists into RR intervals.
        val selectedHrv = hrvData.mapIndexed { waveformIndex, hrv ->
            hrv.filter {
                convertRelativeIndexToAbsoluteIndex(infos.absoluteStartIndexes[waveformIndex], it.rIndex) in absoluteIndexes
            }
        }
        val rrList = selectedHrv.toRRList()
        // The three rates are written one after another, so a reader may briefly see a mix of old
        // and new values.
        hrvMinimumHeartRate.update { rrList.getMinimumHeartRate() }
        hrvMeanHeartRate.update { rrList.getMeanHeartRate() }
        hrvMaximumHeartRate.update { rrList.getMaximumHeartRate() }
    }

    // The first saved rhythm element, in either version, as the values restored on load
    private data class SavedRhythm(
        val rIndexes: List<List<Int>>,
        val meanFrequency: Float,
        val minFrequency: Float,
        val maxFrequency: Float,
        val lead: EcgLead?,
    )

    /**
     * Only the first element is read, and an empty list gives null. Version 1 takes its first
     * selected lead, version 2 its calculus lead.
     */
    private fun EcgRhythmAnalysis.savedRhythm(): SavedRhythm? {
        val list = when (this) {
            is EcgRhythmAnalysis.V1 -> list
            is EcgRhythmAnalysis.V2 -> list
        }
        return when (val element = list.firstOrNull()) {
            is EcgRhythmAnalysis.Element.V1 -> SavedRhythm(
                element.rIndexes, element.meanFrequency, element.minFrequency, element.maxFrequency,
                element.selectedLeads.firstOrNull(),
            )
            is EcgRhythmAnalysis.Element.V2 -> SavedRhythm(
                element.rIndexes, element.meanFrequency, element.minFrequency, element.maxFrequency,
                element.calculusLead,
            )
            null -> null
        }
    }

    /**
     * One-to-one mapping from the model's response types to the filter library's types.
     */
    private fun FilterResponseType.toIIRType() = when (this) {
        FilterResponseType.LOW_PASS -> IIR_TYPE.LOW_PASS
        FilterResponseType.HIGH_PASS -> IIR_TYPE.HIGH_PASS
        FilterResponseType.BAND_PASS -> IIR_TYPE.BAND_PASS
        FilterResponseType.BAND_STOP -> IIR_TYPE.BAND_STOP
    }

/**
 * Builds a new combined filter for each call. Butterworth definitions pass their cutoff as fc1
 * with fc2 set to 0, Generic definitions add nothing, and notch widths are rounded to integers.
 */
private fun configureOfflineFilters(samplingFrequency: Int, configuration: FilterPipeline): CombinedFilter {
        val filter = CombinedFilter(samplingFrequency)
        when (configuration) {
            is FilterPipeline.V1 -> {
                configuration.filters.forEach {
                    when (it) {
                        is FilterDefinition.Butter -> filter.add(
                            SimpleFilter(
                                samplingFrequency,
                                IIR.butter(
                                    order = it.order,
                                    fc1 = it.cutoffFrequency,
                                    fc2 = 0.0f,
                                    fs = samplingFrequency,
                                    filter = it.responseType.toIIRType()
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

/**
 * Returns 50 Hz unless a window on some D2 lead reports another utility frequency; the first such
 * result wins.
 */
private fun sweepAndDetectUtilityFrequency(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
    ): UtilityFrequency {
        // Sweeps the D2 lead of every waveform and returns the first detected frequency other than 50 Hz.
        for ((waveform: Map<EcgLead, FloatArray>, samplingFrequency: Float) in waveforms.zip(samplingFrequencies)) {
            // Waveforms without D2 are skipped.
            val d2 = waveform[EcgLead.D2] ?: continue

            // Here we roughly sweep the waveform with the step of 20 seconds.
            val sweepStep = (samplingFrequency * 20).roundToInt()
            val fftSize = calculateFftSize(d2.size)

            var i = 0
            // A window is analysed only while the whole FFT size fits before the end of the data.
            while (i + fftSize < d2.size) {
                val peakFrequency = detectUtilityFrequency(
                    rawData = d2,
                    offset = i,
                    fftSize = fftSize,
                    samplingFrequency = samplingFrequency
                )
                if (peakFrequency != UtilityFrequency._50Hz) {
                    return peakFrequency
                }
                i += sweepStep
            }
        }

        // Always return 50 Hz if we couldn't detect any
        return UtilityFrequency._50Hz
    }

/**
 * Only an active notch in auto mode triggers detection; otherwise the pipeline is converted as it
 * is.
 */
private fun detectNotchFrequencyIfNeeded(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): FilterPipeline {
        val isEnabled = filterPipeline.notchFilter.isActive
        val isAuto = filterPipeline.notchFilter.isAuto

        return if (isEnabled && isAuto) {
            val utilityFrequency = sweepAndDetectUtilityFrequency(
                waveforms = waveforms,
                samplingFrequencies = samplingFrequencies
            )

            // Only the notch frequency is replaced; every other setting of the pipeline is kept.
            val adaptedFilter = filterPipeline
                .copy(
                    notchFilter = filterPipeline.notchFilter.copy(
                        filter = filterPipeline.notchFilter.filter.copy(
                            notchFrequency = utilityFrequency.value.toFloat(),
                        )
                    )
                )

            adaptedFilter.toFilterPipeline()

        } else {
            filterPipeline.toFilterPipeline()
        }
    }

/**
 * Filters every lead of every waveform with the given pipeline, after detecting the utility
 * frequency if the notch is automatic. Results keep the input order.
 */
private suspend fun filterWaveforms(
        waveforms: List<Map<EcgLead, FloatArray>>,
        samplingFrequencies: List<Float>,
        filterPipeline: EcgAnalysisFilterPipeline,
    ): List<Map<EcgLead, FloatArray>> {
        // No waveforms means no state change and an empty result.
        if (waveforms.isEmpty()) {
            return emptyList()
        }

        // Set once per call, before detection, which scans the raw data.
        state.update { EcgAnalysisState.Filtering }

        // Detect the notch frequency before starting the filtering.
        val actualPipeline = detectNotchFrequencyIfNeeded(
            waveforms = waveforms,
            samplingFrequencies = samplingFrequencies,
            filterPipeline = filterPipeline
        )

        // The scope wraps the caller's context, so cancelling the caller, for example through
        // collectLatest on a new preset, also cancels these tasks.
        val scope = CoroutineScope(currentCoroutineContext())
        val dispatcher = Dispatchers.Default

        // Parallel filtering of all waveforms.
        return waveforms
            .mapIndexed { waveformIndex, waveform ->
                scope.async(dispatcher) {
                    // Every lead of a waveform uses that waveform's sampling frequency.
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
            // A new filter is configured for each lead, so no filter state carries over between
            // leads; the frequency is rounded to an integer.
            val filter: CombinedFilter = configureOfflineFilters(samplingFrequency.roundToInt(), filterPipeline)
            val outData = FloatArray(this.size)
            // Writes into a new array, so the raw samples are left as they were.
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
        // No waveforms means no state change and an empty result.
        if (waveforms.isEmpty()) {
            return emptyList()
        }
        // Update the analysis state to PROCESSING.
        state.update { EcgAnalysisState.Processing }

        // As in filterWaveforms, these tasks are children of the caller's job and stop when it is
        // cancelled.
        val scope = CoroutineScope(currentCoroutineContext())

        return waveforms
            .map { waveform ->
                scope.async(Dispatchers.Default) {
                    logger.t { "Processing waveform with size: ${waveform.values.first().size}, leads: ${waveform.keys.joinToString()}" }
                    // The same corrections and lead system apply to every waveform.
                    processSingleWaveform(waveform, corrections, useCabrera)
                }
            }
            .awaitAll()
            .mapIndexed { waveformIndex, data ->
                AnalysisWaveform(
                    data = data,
                    samplingFrequency = samplingFrequencies[waveformIndex],
                    absoluteStartIndex = waveformsSizes.take(waveformIndex).sum()
                )
            }
    }

/**
 * D1 and D2 must be present, or the !! below throws. The result holds the corrected D1 and D2, the
 * precordials and PAD that are present, and the computed D3, aVF, aVL and aVR. Any other input
 * lead, such as a recorded D3, is not copied.
 */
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
            // The four limb leads are computed concurrently from the same corrected arrays, which
            // are only read.
            val dispatcher = Dispatchers.Default
            val limbLeads = listOf(
                scope.async(dispatcher) { EcgLead.D3 to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calculaBipolarD3) },
                scope.async(dispatcher) { EcgLead.aVF to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVF) },
                scope.async(dispatcher) { EcgLead.aVL to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVL) },
                scope.async(dispatcher) {
                    EcgLead.aVR to expandDerivation(d1Data, d2Data) { d1, d2 ->
                        val aVR = EcgLeadCalculation.calcula_aVR(d1, d2)
                        // With the Cabrera system, aVR is negated.
                        if (useCabrera) -aVR else aVR
                    }
                }
            ).awaitAll()

            // ===== ENSAMBLAJE FINAL (después de completar todo el procesamiento) =====
            val result = mutableMapOf<EcgLead, FloatArray>()
            result[EcgLead.D1] = d1Data // Signal correcto después de corrección
            result[EcgLead.D2] = d2Data // Signal correcto después de corrección

            // Precordiales y PAD: se agregan solo las presentes en el waveform
            val additionalLeads = (EcgLead.getPrecordials() + EcgLead.PAD).mapNotNull { lead ->
                waveform[lead]?.let { lead to it }
            }
            // Limb leads are added last, after the leads copied from the input.
            result.putAll(additionalLeads)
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
        // The output has D2's length, and D1 must be at least that long.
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
            // Safe to call with the same array as source and destination, since each index is read
            // before it is written.
            for (i in source.indices) {
                destination[i] = -source[i]
            }
        }

        // Copies, so the caller's arrays are left untouched even though the corrections write in
        // place.
        var currentD1 = d1.copyOf()
        var currentD2 = d2.copyOf()
        for (correction in corrections) {
            val d3 = expandDerivation(currentD1, currentD2) { d1Value, d2Value ->
                EcgLeadCalculation.calculaBipolarD3(d1Value, d2Value)
            }
            when (correction) {
                ElectrodeInversionCorrectionType.RA_LA -> {
                    // Negated in place on the private copy.
                    negate(currentD1, currentD1) // D1 = -D1
                    currentD2 = d3
                }
                ElectrodeInversionCorrectionType.RA_LL -> {
                    // Writes -D3 into the current D1 array; d3 is a separate array, so D1's old
                    // values are no longer needed.
                    negate(d3, currentD1) // D1 = -D3
                    negate(currentD2, currentD2) // D2 = -D2
                }
                ElectrodeInversionCorrectionType.LA_LL -> {
                    // Swapping references needs no copy, since both arrays are already private.
                    val tmp = currentD1
                    currentD1 = currentD2
                    currentD2 = tmp  // D1 ↔ D2 (swap directo)
                }
            }
        }

        return CorrectedDerivations(currentD1, currentD2)
    }

/**
 * Summarises page states. Model creation failures come before other errors, any error comes before
 * pages still pending, and otherwise everything counts as generated.
 */
private fun getEcgReportPdfStateFromEcgReportPages(
        pages: List<EcgReportPagePdfState>
    ): EcgReportPdfState {
        // Pages whose model could not be built report missing lead data rather than a generic
        // page failure. An empty list yields Generated.
        if (pages.any { it.status is EcgReportPdfStatus.Error.CreateModelFailed }) {
            return EcgReportPdfState.Error(
                BuildEcgReportPdfResult.Error.NoEcgLeadData,
                "Could not build the model of a report page",
            )
        }

        if (pages.any { it.status is EcgReportPdfStatus.Error }) {
            return EcgReportPdfState.Error(
                BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                "Failed to generate report pages",
            )
        }

        // Any status other than Generated or an error counts as still generating.
        if (pages.any { it.status !is EcgReportPdfStatus.Generated }) {
            return EcgReportPdfState.Generating
        }

        return EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success)
    }

    // Polls every 100 ms until each page is either generated or failed.
    private suspend fun StateFlow<PersistentList<EcgReportPagePdfState>>.waitAllPagesFinish(): List<EcgReportPagePdfState> {
        // It checks first and then sleeps, so even a list that is already finished costs one 100
        // ms delay; the value returned is read after the last delay.
        var finished = false
        while (!finished) {
            // An empty list counts as finished, so an export without pages ends instead of waiting.
            finished = value.all {
                it.status is EcgReportPdfStatus.Generated ||
                    it.status is EcgReportPdfStatus.Error
            }
            delay(100.toDuration(DurationUnit.MILLISECONDS))
        }
        return value
    }

    /**
     * Used only to return and destructure the corrected pair.
     */
    private data class CorrectedDerivations(
        val d1: FloatArray,
        val d2: FloatArray
    )

    /**
     * Shared constants and the placeholder record infos used by the flows above.
     */
    private companion object {
        // Morphology analyses are shaded in a translucent red over the trace
        val MORPHOLOGY_AREA_COLOR = androidx.compose.ui.graphics.Color(0x4DE53935)

        // Placeholder shown until the record infos are loaded
        fun emptyRecordInfos() = EcgAnalysisRecordInfos(
            refCode = null,
            comments = "",
            drugs = "",
            recordResponsibleName = null,
            recordDate = 0L,
            reportRequesterName = null,
            patientName = null,
            patientOwnerName = null,
            patientBirthDate = null,
            patientWeight = null,
            patientSex = null,
            patientSpeciesId = null,
            patientCustomSpecies = null,
            patientBreedId = null,
            patientCustomBreed = null,
            establishmentName = null,
            establishmentLegalName = null,
            establishmentLogoUrl = null,
            establishmentAddress = null,
            telemedicineCenterLogoUrl = null,
        )
    }
}

/**
 * Returns a new list ordered by lead position in either Cabrera or standard order; the receiver is
 * not modified. sortedBy is stable, so pairs whose leads share an order keep their relative order.
 */
fun List<Pair<EcgLead, WaveformData.Static>>.sortedBy(
    useCabrera: Boolean
): List<Pair<EcgLead, WaveformData.Static>> {
    // Extension on lead and chart-data pairs, used to order parallel report pages.
    return if (useCabrera) {
        sortedBy { it.first.cabreraOrder }
    } else {
        sortedBy { it.first.standardOrder }
    }
}
