/*
 * Loads one ECG analysis as soon as the service is constructed, on a coroutine scope that defaults
 * to the IO dispatcher. It fetches the record's waveforms, filters and processes them, then
 * fetches the record infos and the saved report with its cardiologist. It restores the report's
 * text, filters, heart rates, R indexes and morphology managers into mutable state flows, which
 * are the shared state callers read. Concurrent update steps then refresh chart, rhythm,
 * report-parameter, record-info and morphology state. A failed waveform or record-info load sets
 * state to Error and stops; a failed report load only emits a notification and loading carries on
 * with default values.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.math.roundToInt
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentMap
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
import kotlinx.coroutines.flow.update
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
import vet.inpulse.app.shared.analysis.ecg.data.toEcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toSigProcSpecies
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
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.miroza.core.device.data.EcgDataType

/**
 * Implements EcgAnalysisService and forwards every NotificationProducer call, including
 * emitNotification, to the producer passed in; the other collaborators are resolved from Koin
 * through KoinComponent.
 */
class EcgAnalysisServiceImpl(
    val analysisId: Uuid,
    private val reportPdfService: EcgReportPdfService,
    val ecgAnalysisRepository: EcgAnalysisRepository,
    private val species: KnownSpecies,
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification>,
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer,
    KoinComponent {

    private val logger = analysisLogModule.getLogger(this::class)
    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling its siblings, so one
     * failed update step leaves the others running; launches that name no dispatcher run on
     * AppDispatchers.Io.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.Io)

    private val stringsRepository: AppStringsRepository by inject()
    private val preferencesViewModel: AppPreferences by inject()
    private val resourceOpener: ResourceOpenerInterface by inject()
    private val staticData: AppStaticData by inject()
    private val appSettings: AppSettings by inject()
    /**
     * Although declared lazy, it is first read by reportPhraseBankList's initializer, so it
     * resolves during construction; if the current authentication is not Authentication.Valid, the
     * IllegalArgumentException makes constructing the service fail.
     */
    val userPhraseBankHandler: UserPhraseBankHandler by lazy {
        val authenticationManager: AuthenticationManager = get()
        val authentication = authenticationManager.currentAuthentication.value

        if (authentication !is Authentication.Valid) {
            throw IllegalArgumentException("UserPhraseBankHandler requires a valid authentication to be initialized")
        }

        // The handler is created per user by passing the authenticated id as its Koin parameter.
        get<UserPhraseBankHandler> {
            parametersOf(authentication.id)
        }
    }

    val ecgAnalysisRecordInfo = MutableStateFlow<EcgAnalysisRecordInfos?>(null)
    val laudist = MutableStateFlow<Cardiologist?>(null)
    /**
     * Holds one map per waveform from lead to samples after the filter pipeline runs, before
     * electrode corrections and lead-system processing.
     */
    private val filteredData = MutableStateFlow<List<Map<EcgLead, FloatArray>>>(emptyList())
    private val processedData: MutableStateFlow<List<AnalysisWaveform>> = MutableStateFlow(emptyList())
    private val chartData = MutableStateFlow<Map<EcgLead, WaveformData.Static>>(emptyMap())
    /**
     * Starts as a zero, empty placeholder and is replaced with the loaded record's metadata;
     * rhythm HRV state is combined from it.
     */
    val waveformsInfos = MutableStateFlow(AnalysisWaveformsInfos(0f, emptyList()))
    val state = MutableStateFlow<EcgAnalysisState>(EcgAnalysisState.Idle)
    private val ecgReportPdfState = MutableStateFlow<EcgReportPdfState>(EcgReportPdfState.Idle)
    private val morphologyAnalysisState = MutableStateFlow<EcgMorphologyAnalysisState>(EcgMorphologyAnalysisState.Idle)
    val morphologyAnalysesManagers = MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>(persistentMapOf())
    val selectedMorphologyAnalysisManager = MutableStateFlow<EcgMorphologyAnalysisManager?>(null)
    private val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>> =
        preferencesViewModel.ecgAnalysisReportFavoriteParameters
    /**
     * SharingStarted.Eagerly starts collecting the handler's phrase bank at once and keeps
     * collecting for the life of scope, so the list is a snapshot that follows every change.
     */
    private val reportPhraseBankList: StateFlow<List<PhraseBankItem>> =
        userPhraseBankHandler.phraseBank
            .map { phraseBank -> phraseBank.toList() }
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                emptyList()
            )
    private val _isHrvManuallyEdited = MutableStateFlow(false)
    val hrvSelectedLead = MutableStateFlow(EcgLead.D2)
    private val hrvSelectionAbsoluteIndexes = MutableStateFlow<IntRange?>(null)
    val hrvMinimumHeartRate = MutableStateFlow(0)
    val hrvMeanHeartRate = MutableStateFlow(0)
    val hrvMaximumHeartRate = MutableStateFlow(0)
    /**
     * R peak sample indexes are stored per waveform in any order; rIndexes sorts each inner list
     * ascending and keeps the outer order, e.g. [[300, 120, 210]] becomes [[120, 210, 300]].
     */
    private val _unsortedRIndexes = MutableStateFlow<List<List<Int>>>(emptyList())
    val rIndexes: StateFlow<List<List<Int>>> = _unsortedRIndexes
        .map { unsorted -> unsorted.map { it.sorted() } }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            emptyList()
        )
    private val hrvData = combine(
        rIndexes,
        waveformsInfos
    ) { _, _ -> emptyList<List<HrvPoint>>() }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            emptyList()
        )
    val ecgDataType = MutableStateFlow<EcgDataType?>(null)
    private val recordLeads = MutableStateFlow<Set<EcgLead>>(emptySet())
    /**
     * Starts from the favorite preset's value at construction time; the first filtering pass uses
     * it because it runs before the saved report is read, and a report with saved filters replaces
     * it afterwards.
     */
    val filterPreset = MutableStateFlow(preferencesViewModel.favoriteEcgAnalysisFiltersPreset.value)
    val electrodeInversionCorrections = MutableStateFlow<List<ElectrodeInversionCorrectionType>>(emptyList())
    val ecgReportComments = MutableStateFlow("")
    val ecgReportConclusion = MutableStateFlow("")
    /**
     * Defaults to two unselected Other parameters, T symmetry at key 0 and T polarity at key 1; a
     * loaded V1 analysis replaces the whole map with its saved parameters keyed by position.
     */
    val ecgReportSelectedParameters = MutableStateFlow<PersistentMap<Int, EcgReportParameter>>(
        persistentMapOf(
            0 to EcgReportParameter.V1.Other(
                OtherEcgReportParameterType.T_SYMMETRY,
                "NOT_SELECTED",
                null,
            ),
            1 to EcgReportParameter.V1.Other(
                OtherEcgReportParameterType.T_POLARITY,
                "NOT_SELECTED",
                null,
            ),
        )
    )
    /**
     * Defaults to the current UTC time and is overwritten only when a saved report exists.
     */
    private val ecgReportDate = MutableStateFlow(nowUtc())
    val ecgReportPages = MutableStateFlow<List<EcgReportPageViewState>>(emptyList())

    private val useCabreraSystem = preferencesViewModel.useCabreraSystem

    private val ecgReportCoverPageDataCache = MutableStateFlow<CoverPage?>(null)

    init {
        // Resolving the segmentation model here starts its creation on the Computation dispatcher,
        // in parallel with data loading; the instance is not kept by this class.
        scope.launch(AppDispatchers.Computation) {
            logger.d { "Initializing AI Model" }
            get<EcgSegmentationModel>()
        }

        scope.launch {
            ecgReportPages.collect { pages ->
            }
        }

        scope.launch {
            logger.d { "Starting analysis; analysisId = $analysisId" }

            logger.d { "Loading data for recordId: ${ecgAnalysisRepository.recordId}" }

            // LoadingData is set before the first repository call, so observers see loading even
            // when that call fails at once.
            state.update { EcgAnalysisState.LoadingData }

            // Result.onFailure and onSuccess are inline, so return@launch ends the whole loading
            // coroutine; after a failure, nothing below runs and state stays Error.
            ecgAnalysisRepository.loadEcgRecordData().onFailure { error ->
                logger.e(error) { "Failed to load waveforms data; recordId = ${ecgAnalysisRepository.recordId};" }

                emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgWaveformsData)

                state.update { EcgAnalysisState.Error }

                return@launch
            }.onSuccess { ecgRecordData ->
                val rawData = ecgRecordData.waveformsData

                ecgDataType.update { ecgRecordData.ecgDataType }

                // Converted metadata supplies per-waveform sampling frequencies and sizes, and is
                // later compared with the metadata saved in the report.
                val waveformsInfo = ecgRecordData.waveformsMetadata.convertToAnalysisWaveformMetadata()

                waveformsInfos.update { waveformsInfo }

                val toFilterData = rawData
                val pipeline = filterPreset.value.pipeline
                // Each waveform is filtered with its own sampling frequency, so the same pipeline
                // gives consistent cutoffs across waveforms recorded at different rates.
                val filteredData = filterWaveforms(
                    data = toFilterData,
                    samplingFrequencies = waveformsInfo.samplingFrequencies,
                    pipeline = pipeline,
                )

                this@EcgAnalysisServiceImpl.filteredData.update { filteredData }
                // Electrode inversion corrections and the Cabrera choice are read once here, at
                // their current values; later changes to those flows do not reprocess this result.
                val processedWaveforms = processWaveforms(
                    data = filteredData,
                    electrodeInversionCorrections = electrodeInversionCorrections.value,
                    useCabreraSystem = useCabreraSystem.value,
                    samplingFrequencies = waveformsInfo.samplingFrequencies,
                    waveformsSizes = waveformsInfo.waveformsSizes,
                )
                processedData.update { processedWaveforms }

                logger.d { "Loading record infos; recordId = ${ecgAnalysisRepository.recordId}" }

                // The record-info load is only attempted after waveforms succeeded, and its
                // failure aborts loading just like the waveform failure.
                ecgAnalysisRepository.loadEcgAnalysisRecordInfo().onFailure { error ->
                    logger.e(error) { "Failed to load exam infos; recordId = ${ecgAnalysisRepository.recordId}" }

                    emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgRecord)

                    state.update { EcgAnalysisState.Error }

                    return@launch
                }.onSuccess { analysisRecordInfo ->
                    ecgAnalysisRecordInfo.update { analysisRecordInfo }

                    // Stays null unless the saved rhythm analysis supplies consistent indexes or a
                    // V1 analysis triggers recalculation; when the report is missing, failed or
                    // has no analysis, null reaches updateRhythm.
                    var rIndexes: List<List<Int>>? = null

                    logger.d { "Loading ecg report infos; reportId = ${ecgAnalysisRepository.reportId}" }

                    // The success value is destructured into a report, which may be null, and a
                    // cardiologist that is stored whether or not a report exists.
                    ecgAnalysisRepository.loadEcgReportAndCardio()
                        .onSuccess { (ecgReport, cardio) ->
                            laudist.update { cardio }

                            // With no saved report, the comments, conclusion, date, filters and
                            // parameters keep their defaults.
                            ecgReport?.let { report ->
                                ecgReportComments.update { report.comments }

                                ecgReportConclusion.update { report.conclusion }

                                ecgReportDate.update { report.reportDate }

                                when (val analysis = report.analysis) {
                                    is EcgAnalysis.V1 -> {
                                        // When the freshly loaded metadata differs from the
                                        // metadata saved with the analysis, all saved rhythm
                                        // values are ignored below, because their indexes and
                                        // rates were measured on other waveforms.
                                        val waveformsAreDifferent = waveformsInfo != analysis.waveforms.convertToAnalysisWaveformMetadata()

                                        analysis.filters?.let { filters ->
                                            filterPreset.update {
                                                EcgAnalysisFiltersPreset.NoPreset(
                                                    pipeline = filters.toEcgAnalysisFilterPipeline(),
                                                )
                                            }
                                        }

                                        when (val rhythmRootAnalysis = analysis.rhythmAnalysis) {
                                            is EcgRhythmAnalysis.V1 -> {
                                                // Only the first rhythm element is used, and only if
                                                // it is an Element.V1; any other type or an empty
                                                // list skips restoring.
                                                val rhythmAnalysis = rhythmRootAnalysis.list.firstOrNull() as? EcgRhythmAnalysis.Element.V1
                                                if (rhythmAnalysis != null && !waveformsAreDifferent) {
                                                    // Saved R indexes are only reused when none points past its waveform's end
                                                    val rIndexesAreConsistent = rhythmAnalysis.rIndexes
                                                        .mapIndexed { index, indexes ->
                                                            (indexes.lastOrNull() ?: 0) > waveformsInfo.waveformsSizes[index]
                                                        }
                                                        .none { it }

                                                    // With sizes [5000, 4000] and saved last indexes
                                                    // 4990 and 4100, the checks give [false, true], so
                                                    // the saved indexes are dropped; a last index equal
                                                    // to the size still passes, and an empty list counts
                                                    // as 0.
                                                    if (rIndexesAreConsistent) {
                                                        rIndexes = rhythmAnalysis.rIndexes
                                                    }

                                                    // The manual-edit flag and heart rates are restored
                                                    // even when the saved R indexes were rejected, so
                                                    // the shown rates come from the saved analysis while
                                                    // the indexes are recalculated.
                                                    _isHrvManuallyEdited.update { true }
                                                    hrvMinimumHeartRate.update { rhythmAnalysis.minFrequency.toInt() }
                                                    hrvMeanHeartRate.update { rhythmAnalysis.meanFrequency.toInt() }
                                                    hrvMaximumHeartRate.update { rhythmAnalysis.maxFrequency.toInt() }

                                                    val leads = rhythmAnalysis.selectedLeads
                                                    // Falls back to D2 when the saved analysis selected
                                                    // no leads, matching the flow's initial value.
                                                    val toUseLead = leads.firstOrNull() ?: EcgLead.D2
                                                    hrvSelectedLead.update { toUseLead }
                                                }
                                            }
                                        }

                                        if (rIndexes == null) {
                                            // R peaks are recalculated per processed waveform from
                                            // the selected HRV lead, with the frequency rounded to
                                            // an integer (499.6 Hz becomes 500); Map.getValue
                                            // throws NoSuchElementException if a waveform lacks
                                            // that lead.
                                            rIndexes = processedWaveforms.map { data ->
                                                data.data.getValue(hrvSelectedLead.value).calculateRIndexes(
                                                    species = species.toSigProcSpecies(),
                                                    samplingFrequency = data.samplingFrequency.roundToInt(),
                                                )
                                            }
                                        }

                                        // Morphology managers are rebuilt from the saved analysis
                                        // using the final R indexes and share this service's
                                        // scope; the manager with the first value in the map
                                        // becomes the selected one.
                                        val managers = analysis.morphologyAnalysis.toEcgMorphologyAnalysisManagersMap(
                                            rIndexes = rIndexes,
                                            waveformsInfos = waveformsInfo,
                                            scope = scope,
                                        ).toPersistentMap()

                                        morphologyAnalysesManagers.update {
                                            managers
                                        }
                                        selectedMorphologyAnalysisManager.update {
                                            managers.values.firstOrNull()
                                        }

                                        // Saved parameters are keyed by their list position, so
                                        // the first saved parameter takes key 0 and replaces the
                                        // default T symmetry entry.
                                        ecgReportSelectedParameters.update {
                                            analysis.reportParameters
                                                .mapIndexed { index, parameter ->
                                                    index to parameter
                                                }
                                                .toMap()
                                                .toPersistentMap()
                                        }

                                        // Passing this gives loadMorphologyAnalyses the new child
                                        // coroutine's scope, so its work is cancelled along with
                                        // the loading coroutine.
                                        launch {
                                            loadMorphologyAnalyses(
                                                scope = this,
                                                ecgAnalysisRecordInfo = analysisRecordInfo,
                                                report = report,
                                                cardio = cardio,
                                                processedWaveforms = processedWaveforms,
                                                analysis = analysis,
                                            )
                                        }
                                    }

                                    null -> Unit
                                }
                            }
                        }
                        .onFailure { error ->
                            logger.e(error) { "Failed to load ecg report; reportId = ${ecgAnalysisRepository.reportId}" }

                            // A report failure neither sets Error nor returns, so the update steps
                            // below still run, using default report state and null R indexes.
                            emitNotification(EcgAnalysisHandlerNotification.FailedToLoadEcgReport)
                        }

                    // The six launches below run concurrently as children of the loading
                    // coroutine, two on Computation and the rest on the inherited IO dispatcher;
                    // they start only after report handling, so they see any restored filters,
                    // rates and managers.
                    launch(AppDispatchers.Computation) {
                        loadRawDataDependents(
                            rawData = rawData,
                            waveformsInfo = waveformsInfo
                        )
                    }

                    launch(AppDispatchers.Computation) {
                        updateChartData(waveformsInfo = waveformsInfo)
                    }

                    // The local rIndexes is passed as a value, so updateRhythm gets either the
                    // restored or recalculated indexes, or null when no V1 analysis was loaded.
                    launch {
                        updateRhythm(waveformsInfo, rIndexes)
                    }

                    launch {
                        updateReportParameters(waveformsInfo)
                    }

                    launch {
                        updateRecordInfos(analysisRecordInfo)
                    }

                    launch {
                        updateMorphology(waveformsInfos = waveformsInfo)
                    }
                }
            }
        }
    }
}
