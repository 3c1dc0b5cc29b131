/*
 * Declares the per-analysis ECG service keyed by analysisId. It exposes read-only StateFlows for
 * chart data, leads, filters, R indexes, HRV settings, morphology analyses and report content, and
 * it sends EcgAnalysisHandlerNotification values through NotificationProducer. Apart from the
 * selection queries, createMorphologyAnalysis, getMorphologyAnalysisIndexes and saveAnalysis,
 * every method returns Unit, so callers see their effects only through the flows or notifications.
 * saveAnalysis is the only suspend member and must be called from a coroutine.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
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
     * Keyed by Int. deleteMorphologyAnalysis, selectMorphologyAnalysis and
     * getMorphologyAnalysisIndexes each take an Int analysisNumber, and
     * getMorphologyAnalysisIndexes may return null for a number.
     */
    val morphologyAnalysesManagers: StateFlow<Map<Int, EcgMorphologyAnalysisManager>>
    /**
     * Null when no morphology manager is selected; a selection is made either by analysis number
     * or by an absolute sample index.
     */
    val selectedMorphologyAnalysisManager: StateFlow<EcgMorphologyAnalysisManager?>
    val hrvSelectedLead: StateFlow<EcgLead?>
    /**
     * Null means no HRV region is selected; selectHrvAnalysisRegionIndexes accepts null, so
     * callers may pass it.
     */
    val hrvSelectionAbsoluteIndexes: StateFlow<IntRange?>
    /**
     * These heart-rate values are nullable, but their setters below take non-null Int values.
     */
    val hrvMinimumHeartRate: StateFlow<Int?>
    val hrvMeanHeartRate: StateFlow<Int?>
    val hrvMaximumHeartRate: StateFlow<Int?>
    val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>
    val reportPhraseBankList: StateFlow<List<PhraseBankItem>>
    val ecgReportComments: StateFlow<String>
    val ecgReportConclusion: StateFlow<String>
    val ecgReportSelectedParameters: StateFlow<Map<Int, EcgReportParameter>>
    val ecgReportPages: StateFlow<List<EcgReportPageViewState>>
    /**
     * These queries take absolute sample indexes and return their answers directly, so callers can
     * check a selection before calling createMorphologyAnalysis.
     */
    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean
    fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean
    fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int
    /**
     * Its range parameter is named as down-sampled absolute indexes, unlike the absoluteIndexes
     * taken by the queries above, so each method must get the range in the scale its own parameter
     * names.
     */
    fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean,
    ): MorphologyAnalysisCreatorResult
    fun resetMorphologyAnalysisState()
    fun deleteMorphologyAnalysis(analysisNumber: Int)
    fun finishAnalysis()
    /**
     * The result may be null as well as a SaveEcgReportResult, so callers must handle both cases.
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
    fun updateReportAnalysesFavoriteParameter(
        lead: EcgLead,
        parameterType: EcgComplexParameterType,
        favorite: Boolean,
    )
    fun updateLaudistId(laudistId: Uuid?)
    fun updateEcgReportComments(comments: String)
    fun updateEcgReportConclusion(conclusion: String)
    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
    fun insertSelectedPhraseIdToComments(phraseId: Uuid)
    fun selectEcgReportParameter(parameter: EcgReportParameter)
    /**
     * parameterKey is nullable here but required by removeEcgReportSelectedParameter; both keys
     * share the Int key type of ecgReportSelectedParameters.
     */
    fun updateEcgReportSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter)
    fun removeEcgReportSelectedParameter(parameterKey: Int)
    fun detectRIndexes(lead: EcgLead)
    /**
     * Takes every cover-page input as an argument, with cardiologist and reportParameters allowed
     * to be null; the caller passes ignoreCache on each call.
     */
    fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?,
        ignoreCache: Boolean,
    )
    /**
     * The default page is read from ecgReportPages at each call: with three pages present,
     * omitting page passes 3. Under Kotlin's rules, overriding implementations inherit this
     * default and cannot redefine it.
     */
    fun addEcgReportMiniholterDataFromIndexes(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        page: Int = ecgReportPages.value.size,
    )
    /**
     * Uses the same page default as the miniholter method, but takes a set of leads instead of one
     * lead with a chartLines count.
     */
    fun addEcgReportParallelDataFromIndexes(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        page: Int = ecgReportPages.value.size,
    )
    /**
     * Unlike the two methods above, this takes plain absolute indexes rather than down-sampled
     * ones. It also takes explicit heart-rate values and a histogram step, and its page defaults
     * as above.
     */
    fun addEcgReportHrvDataFromIndexes(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        page: Int = ecgReportPages.value.size,
    )
    fun deleteEcgReportPage(page: Int)
    fun updateEcgReportPageNumber(fromPage: Int, toPage: Int)
    fun generateReportPdf(pdfPath: Path)
    fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)
    /**
     * Removes by position in electrodeInversionCorrections, while addLeadInversionCorrection takes
     * the correction value itself.
     */
    fun removeLeadInversionCorrection(index: Int)
    fun useFilterPreset(preset: EcgAnalysisFiltersPreset)
}
