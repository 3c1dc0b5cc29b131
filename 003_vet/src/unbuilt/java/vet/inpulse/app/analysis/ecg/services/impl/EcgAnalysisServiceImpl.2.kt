/*
 * Holds the working state of one ECG analysis, identified by analysisId, as a set of coroutine
 * state flows covering record info, filtered and processed waveforms, chart data, morphology
 * managers, HRV selection, report content and PDF state. The class serves as the
 * EcgAnalysisService, emits EcgAnalysisHandlerNotification values through a delegated
 * NotificationProducer, and resolves several collaborators from Koin. Every state field except
 * generateCoverPageJob is lateinit, so each must be assigned before it is first read, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.LoggerInterface

/**
 * analysisId, species and scope are fixed at construction, so one instance is bound to a single
 * analysis and species for its whole life.
 */
class EcgAnalysisServiceImpl(
    private val analysisId: Uuid,
    private val reportPdfService: EcgReportPdfService,
    private val ecgAnalysisRepository: EcgAnalysisRepository,
    private val species: KnownSpecies,
    private val logger: LoggerInterface,
    private val scope: CoroutineScope,
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by NotificationProducerDelegate(),
    KoinComponent {

    /**
     * Koin's inject() resolves lazily, so each of these six dependencies is looked up on its first
     * access rather than at construction; Koin must have a definition for each type by then, or
     * that first access fails.
     */
    private val stringsRepository: StringsRepository by inject()
    private val preferencesViewModel: PreferencesViewModel by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val staticData: StaticData by inject()
    private val appSettings: ApplicationSettings by inject()
    private val userPhraseBankHandler: UserPhraseBankHandler by inject()

    private lateinit var ecgAnalysisRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos?>

    private lateinit var laudist: MutableStateFlow<Cardiologist?>
    /**
     * The flow's value type is nullable, so null is a legal emitted value here, separate from the
     * lateinit field itself being unassigned.
     */
    private lateinit var filteredData: MutableStateFlow<List<Map<EcgLead, FloatArray>>?> // [SEGMENT][LEAD][VALUE]
    private lateinit var processedData: MutableStateFlow<List<AnalysisWaveform>?> // [SEGMENT][LEAD]
    private lateinit var chartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>?>
    private lateinit var waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos?>

    private lateinit var state: MutableStateFlow<EcgAnalysisState?>
    private lateinit var ecgReportPdfState: MutableStateFlow<EcgReportPdfState>

    private lateinit var morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState?>
    /**
     * With a persistent map, every update yields a new map instance; StateFlow drops values equal
     * to the current one, so an in-place mutation of a shared mutable map would not reach
     * collectors.
     */
    private lateinit var morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>?>
    private lateinit var selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager?>

    /**
     * These are exposed as read-only StateFlow, so no code can set their value through these
     * fields, unlike the MutableStateFlow fields around them.
     */
    private lateinit var reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>?>
    private lateinit var reportPhraseBankList: StateFlow<List<PhraseBankItem>?>

    private lateinit var _isHrvManuallyEdited: MutableStateFlow<Boolean>
    private lateinit var hrvSelectedLead: MutableStateFlow<EcgLead>
    /**
     * A nullable IntRange allows the flow to hold no selection at all, as opposed to an empty
     * range.
     */
    private lateinit var hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange?>
    private lateinit var hrvMinimumHeartRate: MutableStateFlow<Int?>
    private lateinit var hrvMeanHeartRate: MutableStateFlow<Int?>
    private lateinit var hrvMaximumHeartRate: MutableStateFlow<Int?>

    private lateinit var _unsortedRIndexes: MutableStateFlow<List<List<Int>>?>
    /**
     * Only the unsorted list is mutable; rIndexes and hrvData are read-only flows and cannot be
     * written through these fields.
     */
    private lateinit var rIndexes: StateFlow<List<List<Int>>?>
    private lateinit var hrvData: StateFlow<List<List<HrvPoint>>?>

    private lateinit var ecgDataType: MutableStateFlow<EcgDataType?>
    private lateinit var recordLeads: MutableStateFlow<Set<EcgLead>?>

    private lateinit var filterPreset: MutableStateFlow<EcgAnalysisFiltersPreset?>
    private lateinit var electrodeInversionCorrections: MutableStateFlow<List<ElectrodeInversionCorrectionType>?>
    private lateinit var ecgReportComments: MutableStateFlow<String?>
    private lateinit var ecgReportConclusion: MutableStateFlow<String?>
    private lateinit var ecgReportSelectedParameters: MutableStateFlow<PersistentMap<Int, EcgReportParameter>?>

    private lateinit var ecgReportDate: MutableStateFlow<Long?>
    private lateinit var ecgReportPages: MutableStateFlow<List<EcgReportPageViewState>?>

    /**
     * Read-only like the report favourites, so the Cabrera setting cannot be changed through this
     * field.
     */
    private lateinit var useCabreraSystem: StateFlow<Boolean>
    private lateinit var ecgReportCoverPageDataCache: MutableStateFlow<CoverPage?>

    /**
     * Starts as null and is not lateinit, so it can be checked safely before any cover page work
     * runs; keeping the Job makes it possible to cancel or await that work.
     */
    private var generateCoverPageJob: Job? = null
}
