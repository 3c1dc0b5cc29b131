package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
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
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.log.LoggerInterface
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

/**
 * Notifications are delegated to the injected producer. All other state is lateinit, so reading
 * any property before it is assigned throws UninitializedPropertyAccessException.
 */
class EcgAnalysisServiceImpl(
    notificationProducer: NotificationProducer<EcgAnalysisHandlerNotification>
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification> by notificationProducer, KoinComponent {

    private lateinit var analysisId: Uuid
    private lateinit var reportPdfService: EcgReportPdfManager
    private lateinit var ecgAnalysisRepository: EcgAnalysisRepository
    private lateinit var species: KnownSpecies
    private lateinit var logger: LoggerInterface
    private lateinit var scope: CoroutineScope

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

    private lateinit var ecgAnalysisRecordInfo: MutableStateFlow<EcgAnalysisRecordInfos>
    private lateinit var laudist: MutableStateFlow<Cardiologist>

    /**
     * Filtered data.
     */
    private lateinit var filteredData: MutableStateFlow<List<Map<EcgLead, FloatArray>>>

    /**
     * Data after processing.
     */
    private lateinit var processedData: MutableStateFlow<List<AnalysisWaveform>>
    private lateinit var chartData: MutableStateFlow<Map<EcgLead, WaveformData.Static>>

    private lateinit var waveformsInfos: MutableStateFlow<AnalysisWaveformsInfos>
    private lateinit var state: MutableStateFlow<EcgAnalysisState>
    private lateinit var ecgReportPdfState: MutableStateFlow<EcgReportPdfState>

    private lateinit var morphologyAnalysisState: MutableStateFlow<EcgMorphologyAnalysisState>
    /**
     * Persistent maps are immutable, so each update assigns a new instance and emits. Setting a
     * map equal to the current value is ignored, because StateFlow compares by equals.
     */
    private lateinit var morphologyAnalysesManagers: MutableStateFlow<PersistentMap<Int, EcgMorphologyAnalysisManager>>
    private lateinit var selectedMorphologyAnalysisManager: MutableStateFlow<EcgMorphologyAnalysisManager>
    private lateinit var reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>
    private lateinit var reportPhraseBankList: StateFlow<List<PhraseBankItem>>

    private lateinit var _isHrvManuallyEdited: MutableStateFlow<Boolean>
    private lateinit var hrvSelectedLead: MutableStateFlow<EcgLead>
    /**
     * The range is inclusive at both ends, so 100..199 spans 100 absolute indexes.
     */
    private lateinit var hrvSelectionAbsoluteIndexes: MutableStateFlow<IntRange>
    private lateinit var hrvMinimumHeartRate: MutableStateFlow<Int>
    private lateinit var hrvMeanHeartRate: MutableStateFlow<Int>
    private lateinit var hrvMaximumHeartRate: MutableStateFlow<Int>
    private lateinit var _unsortedRIndexes: MutableStateFlow<List<List<Int>>>
    /**
     * This is read-only, unlike the mutable _unsortedRIndexes, so it cannot be assigned through
     * value.
     */
    private lateinit var rIndexes: StateFlow<List<List<Int>>>
    private lateinit var hrvData: StateFlow<List<List<HrvPoint>>>

    private lateinit var ecgDataType: MutableStateFlow<EcgDataType>
    private lateinit var recordLeads: MutableStateFlow<Set<EcgLead>>

    private lateinit var filterPreset: MutableStateFlow<EcgAnalysisFiltersPreset>
    private lateinit var electrodeInversionCorrections: MutableStateFlow<List<ElectrodeInversionCorrectionType>>

    private lateinit var ecgReportComments: MutableStateFlow<String>
    private lateinit var ecgReportConclusion: MutableStateFlow<String>

    /**
     * An immutable map, like the morphology managers, so every change emits a new value.
     */
    private lateinit var ecgReportSelectedParameters: MutableStateFlow<PersistentMap<Int, EcgReportParameter>>

    private lateinit var ecgReportDate: MutableStateFlow<Long>

    private lateinit var ecgReportPdfPageStates: MutableStateFlow<PersistentList<EcgReportPagePdfState>>

    private lateinit var loadedPdfOrder: MutableStateFlow<List<Uuid>>

    /**
     * This is the only job held here, and it is null until one is assigned.
     */
    private var generateCoverPageJob: Job? = null

}
