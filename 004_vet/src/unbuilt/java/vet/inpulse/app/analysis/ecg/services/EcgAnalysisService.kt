/*
 * Defines the contract for one ECG analysis session, identified by analysisId, that the screens
 * observe and drive. Waveform data, R indexes, HRV values, morphology analyses, report text and
 * report page states are exposed as read-only StateFlows, and the mutating calls change that
 * state. Callers therefore read results from the flows, apart from the few queries and
 * result-returning calls. Report pages are built one at a time by the generate calls and listed in
 * ecgReportPageStates, and generateReportPdf writes the report to a file. Notifications are
 * produced through NotificationProducer.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlinx.coroutines.flow.StateFlow
import okio.Path
import kotlin.uuid.Uuid
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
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

interface EcgAnalysisService : NotificationProducer<EcgAnalysisHandlerNotification> {
    val analysisId: Uuid

    val ecgAnalysisRepository: EcgAnalysisRepository

    val chartData: StateFlow<Map<EcgLead, WaveformData.Static>>
    val ecgDataType: StateFlow<EcgDataType>
    val recordLeads: StateFlow<Set<EcgLead>>
    val filterPreset: StateFlow<EcgAnalysisFiltersPreset>
    val waveformsInfos: StateFlow<AnalysisWaveformsInfos>
    val electrodeInversionCorrections: StateFlow<List<ElectrodeInversionCorrectionType>>

    val rIndexes: StateFlow<List<List<Int>>>
    val hrvData: StateFlow<List<List<HrvPoint>>>
    val ecgAnalysisRecordInfo: StateFlow<EcgAnalysisRecordInfos>

    val laudist: StateFlow<Cardiologist>

    val state: StateFlow<EcgAnalysisState>
    val ecgReportPdfState: StateFlow<EcgReportPdfState>
    val morphologyAnalysisState: StateFlow<EcgMorphologyAnalysisState>
    /**
     * Managers are keyed by an Int, the same type as the analysisNumber arguments taken by the
     * select, delete and index-lookup calls below.
     */
    val morphologyAnalysesManagers: StateFlow<Map<Int, EcgMorphologyAnalysisManager>>
    val selectedMorphologyAnalysisManager: StateFlow<EcgMorphologyAnalysisManager?>

    val hrvSelectedLead: StateFlow<EcgLead>
    /**
     * This value is nullable, matching the nullable range that selectHrvAnalysisRegionIndexes
     * accepts.
     */
    val hrvSelectionAbsoluteIndexes: StateFlow<IntRange?>
    val hrvMinimumHeartRate: StateFlow<Int?>
    val hrvMeanHeartRate: StateFlow<Int?>
    val hrvMaximumHeartRate: StateFlow<Int?>

    val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>
    val reportPhraseBankList: StateFlow<List<PhraseBankItem>>
    val ecgReportComments: StateFlow<String>
    val ecgReportConclusion: StateFlow<String>
    val ecgReportSelectedParameters: StateFlow<Map<Int, EcgReportParameter>>
    val ecgReportPageStates: StateFlow<List<EcgReportState.PageAsImage>>

    /**
     * These queries take absolute indexes and answer synchronously, so they can check a selection
     * before createMorphologyAnalysis is called.
     */
    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean
    fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean
    fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int

    /**
     * Unlike the queries above, this range is named as down-sampled indexes, so callers must pass
     * that kind of index. The outcome comes back as a MorphologyAnalysisCreatorResult rather than
     * through a flow.
     */
    fun createMorphologyAnalysis(downSampledAbsoluteIndexes: IntRange, shouldBePromediated: Boolean): MorphologyAnalysisCreatorResult

    fun resetMorphologyAnalysisState()

    fun deleteMorphologyAnalysis(analysisNumber: Int)

    fun finishAnalysis()
    /**
     * This is the only suspending call in the interface, and a null result is an outcome the
     * caller must handle alongside SaveEcgReportResult.
     */
    suspend fun saveAnalysis(): SaveEcgReportResult?
    fun selectMorphologyAnalysis(analysisNumber: Int)

    fun selectMorphologyAnalysisFromIndex(absoluteIndex: Int)
    fun getMorphologyAnalysisIndexes(analysisNumber: Int): IntRange?

    fun updateRIndex(absoluteIndex: Int)
    fun updateMinHeartRate(minHeartRate: Int)
    fun updateMeanHeartRate(meanHeartRate: Int)
    fun updateMaxHeartRate(maxHeartRate: Int)
    fun selectHrvAnalysisRegionIndexes(absoluteIndexes: IntRange?)

    fun updateReportAnalysesFavoriteParameter(lead: EcgLead, parameterType: EcgComplexParameterType, favorite: Boolean)
    fun updateLaudistId(laudistId: Uuid?)

    fun updateEcgReportComments(comments: String)
    fun updateEcgReportConclusion(conclusion: String)
    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
    fun insertSelectedPhraseIdToComments(phraseId: Uuid)

    fun selectEcgReportParameter(parameter: EcgReportParameter)
    fun updateEcgReportSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter)
    fun removeEcgReportSelectedParameter(parameterKey: Int)

    fun detectRIndexes(lead: EcgLead)

    fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?,
    )
    /**
     * When page is omitted, it defaults to the current page count, which appends the page at the
     * end. For example, with three pages listed, the new page gets index 3. An omitted pageId is a
     * fresh random Uuid, evaluated on each call.
     */
    fun generateEcgReportMiniholterPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        page:  Int = ecgReportPageStates.value.size,
        pageId: Uuid = Uuid.random(),
    )
    fun generateEcgReportParallelPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        page: Int = ecgReportPageStates.value.size,
        pageId: Uuid = Uuid.random(),
    )
    fun generateEcgReportHrvPdfPage(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        page: Int = ecgReportPageStates.value.size,
        pageId: Uuid = Uuid.random(),
    )
    /**
     * Delete, move and retry address pages by an Int index, the same kind of position that the
     * generate calls use as their page default.
     */
    fun deleteEcgReportPage(index: Int)
    fun moveEcgReportPage(fromIndex: Int, toIndex: Int)
    fun tryGeneratePageAgain(index: Int)

    /**
     * The report is written to the given okio Path, but nothing is returned, so any progress or
     * outcome has to come through a flow such as ecgReportPdfState.
     */
    fun generateReportPdf(pdfPath: Path)

    /**
     * Corrections are added by value but removed by Int index.
     */
    fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)
    fun removeLeadInversionCorrection(index: Int)

    fun useFilterPreset(preset: EcgAnalysisFiltersPreset)
}
