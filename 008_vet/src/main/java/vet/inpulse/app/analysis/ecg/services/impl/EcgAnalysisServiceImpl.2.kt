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
}
