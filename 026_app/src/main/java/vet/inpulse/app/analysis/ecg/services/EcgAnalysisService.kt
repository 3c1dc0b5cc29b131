/*
 * Declares the contract for one ECG analysis session identified by analysisId, with no state or
 * logic of its own. Readable state is exposed as read-only StateFlow properties: chart data, R
 * indexes, HRV values, morphology managers, report text and PDF page states. Callers collect those
 * flows and request changes through the select, update, generate and delete functions, most of
 * which return Unit. Several PDF page generators take a pageId that defaults to a fresh random
 * Uuid, and the delete, retry, save and report functions also take Uuid page ids. Every property
 * is a val, so callers can read but not reassign these flows through this interface.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.StateFlow

import okio.Path

import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.repository.SaveEcgReportResult
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Extends NotificationProducer typed to EcgAnalysisHandlerNotification, so any implementation is
 * also a source of those notifications, alongside the StateFlow properties below.
 */
interface EcgAnalysisService : NotificationProducer<EcgAnalysisHandlerNotification> {

    /**
     * Fixed identity of the session; as a val it cannot be reassigned through this interface.
     */
    val analysisId: Uuid

    val ecgAnalysisRepository: EcgAnalysisRepository

    // Analysis files data
    val chartData: StateFlow<Map<EcgLead, WaveformData.Static>>
    /**
     * ecgDataType and recordLeads describe the loaded record; recordLeads is a Set, so each lead
     * appears in it at most once.
     */
    val ecgDataType: StateFlow<EcgDataType>
    val recordLeads: StateFlow<Set<EcgLead>>

    val filterPreset: StateFlow<EcgAnalysisFiltersPreset>
    val speciesParamsPreset: StateFlow<SpeciesParamsPreset>
    val waveformsInfos: StateFlow<AnalysisWaveformsInfos>

    val electrodeInversionCorrections: StateFlow<List<ElectrodeInversionCorrectionType>>

    /**
     * An outer list whose entries are lists of Int indexes; updateRIndex and detectRIndexes are
     * the functions here that act on R indexes.
     */
    val rIndexes: StateFlow<List<List<Int>>>

    val hrvData: StateFlow<List<List<HrvPoint>>>
    val ecgAnalysisRecordInfo: StateFlow<EcgAnalysisRecordInfos>
    val laudist: StateFlow<Cardiologist?>

    // Analysis state
    val state: StateFlow<EcgAnalysisState>
    val ecgReportPdfState: StateFlow<EcgReportPdfState>

    // Analysis states per tab
    val morphologyAnalysisState: StateFlow<EcgMorphologyAnalysisState>
    /**
     * Managers are held in a map with Int keys, so at most one manager exists per key;
     * selectedMorphologyAnalysisManager is nullable to cover the case where none is selected.
     */
    val morphologyAnalysesManagers: StateFlow<Map<Int, EcgMorphologyAnalysisManager>>
    val selectedMorphologyAnalysisManager: StateFlow<EcgMorphologyAnalysisManager?>
    val hrvSelectedLead: StateFlow<EcgLead>
    /**
     * Null stands for no HRV region; selectHrvAnalysisRegionIndexes takes the same nullable
     * IntRange type, so callers can pass null as well as a range.
     */
    val hrvSelectionAbsoluteIndexes: StateFlow<IntRange?>
    val hrvMinimumHeartRate: StateFlow<Int>
    val hrvMeanHeartRate: StateFlow<Int>
    val hrvMaximumHeartRate: StateFlow<Int>
    val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>
    val reportPhraseBankList: StateFlow<List<PhraseBankItem.V2>>
    val ecgReportComments: StateFlow<String>
    val ecgReportConclusion: StateFlow<String>
    val ecgReportSelectedParameters: StateFlow<Map<Int, EcgReportParameter>>
    val ecgReportPdfPageStates: StateFlow<List<EcgReportPagePdfState>>
    val loadedPdfOrder: StateFlow<List<Uuid>>

    // Segmentation model
    val segmentationAiModel: StateFlow<SegmentationTrainedModelType>

    /**
     * Takes a single absolute index, while the selection checks below take an IntRange of absolute
     * indexes.
     */
    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean

    /**
     * Returns True if selection is overlapping with an existing waveform.
     */
    fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean

    /**
     * Returns True if selection is overlapping with an existing morphology analysis manager.
     */
    fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean

    /**
     * Returns the number of complexes in the selection.
     */
    fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int

    /**
     * uses [downSampledAbsoluteIndexes] to create a morphology analysis
     * [downSampledAbsoluteIndexes] is assumed to be a down sampled range in order to handle online and offline from one same function.
     */
    fun createMorphologyAnalysis(downSampledAbsoluteIndexes: IntRange, shouldBePromediated: Boolean): MorphologyAnalysisCreatorResult

    fun resetMorphologyAnalysisState()

    fun deleteMorphologyAnalysis(analysisNumber: Int)

    /**
     * Will finish the analysis and commit all the progress to the database
     */
    fun finishAnalysis()

    /**
     * A suspend function, so it must be called from a coroutine, and its result is nullable, so
     * callers must handle a null SaveEcgReportResult. Because pdfPagesOrder is a Set, the same
     * page id cannot appear in it twice.
     */
    suspend fun saveAnalysis(pdfPagesOrder: Set<Uuid>): SaveEcgReportResult?

    /**
     * Selects [analysisNumber] for the morphology tab
     */
    fun selectMorphologyAnalysis(analysisNumber: Int)

    /**
     * Selects the first found morphology analysis containing [absoluteIndex].
     */
    fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int)

    /**
     * Returns the index range when an analysis with [analysisNumber] was found
     */
    fun getMorphologyAnalysisIndexes(analysisNumber: Int): IntRange?

    fun updateRIndex(absoluteIndex: Int)

    fun updateMinHeartRate(minHeartRate: Int)

    fun updateMeanHeartRate(meanHeartRate: Int)

    fun updateMaxHeartRate(maxHeartRate: Int)

    fun resetHrvHeartRates()

    fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?)

    fun updateReportAnalysesFavoriteParameter(lead: EcgLead, parameterType: EcgComplexParameterType, favorite: Boolean)

    fun updateLaudistId(laudistId: Uuid?)

    fun updateEcgReportComments(comments: String)

    fun updateEcgReportConclusion(conclusion: String)

    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)

    fun insertSelectedPhraseIdToComments(phraseId: Uuid)

    fun selectEcgReportParameter(parameter: EcgReportParameter)

    /**
     * parameterKey is nullable here but not in removeEcgReportSelectedParameter, so removal needs
     * a key while update may be called without one.
     */
    fun updateEcgReportSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter)

    fun removeEcgReportSelectedParameter(parameterKey: Int)

    fun detectRIndexes(lead: EcgLead)

    /**
     * Every report input is passed in explicitly, and reportParameters may be null as a whole,
     * which is distinct from an empty list.
     */
    fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?
    )

    /**
     * This function should call `performSampleCalculations` and `drawEcgReportMiniHolterPage`
     * to generate a Holter Pdf page.
     */
    fun generateEcgReportMiniholterPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid = Uuid.random()
    )

    /**
     * This function should call `performSampleCalculations` and `drawEcgReportParallelPage`
     * to generate the Parallel Pdf page.
     */
    fun generateEcgReportParallelPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        pageId: Uuid = Uuid.random()
    )

    /**
     * As with the two page generators above, pageId defaults to Uuid.random(), so each call that
     * omits it gets a distinct id. Pass an explicit id to target a known page instead.
     */
    fun generateEcgReportHrvPdfPage(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        pageId: Uuid = Uuid.random()
    )

    /**
     * Pages are addressed by Uuid, the same type given as pageId to the generate functions and
     * held in loadedPdfOrder. That order is a List and may repeat values, unlike the Set taken by
     * saveAnalysis and generateReportPdf.
     */
    fun deleteEcgReportPdfPage(id: Uuid)

    fun tryGeneratePdfPageAgain(id: Uuid)

    /**
     * pdfPath is an okio Path. The page order arrives as a Set<Uuid>, so the sequence of pages is
     * the iteration order of whatever set the caller builds.
     */
    fun generateReportPdf(pdfPath: Path, pdfPagesOrder: Set<Uuid>)

    fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)

    /**
     * Removal is by position in the electrodeInversionCorrections list, while adding takes the
     * correction value itself.
     */
    fun removeLeadInversionCorrection(index: Int)

    fun useFilterPreset(preset: EcgAnalysisFiltersPreset)

    fun useSpeciesParamsPreset(preset: SpeciesParamsPreset)

    companion object {
        // A compile-time Int constant on the interface's companion, readable as
        // EcgAnalysisService.MIN_MORPHOLOGY_CUT_SAMPLES without an instance, so callers and
        // implementations share the single value 50.
        const val MIN_MORPHOLOGY_CUT_SAMPLES = 50
    }

}
