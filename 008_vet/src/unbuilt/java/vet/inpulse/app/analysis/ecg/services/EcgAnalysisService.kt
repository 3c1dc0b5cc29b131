/*
 * Declares the contract for one ECG analysis session, identified by analysisId: its state is
 * exposed as read-only StateFlows, and changes go through the command functions. It also produces
 * EcgAnalysisHandlerNotification values through NotificationProducer. Signal ranges come in two
 * kinds, named downSampledAbsoluteIndexes and absoluteIndexes, and each method says which kind it
 * expects. Morphology analyses and report PDF pages are addressed by handles: an Int analysis
 * number or a page Uuid. Only saveAnalysis suspends; every other command is a plain call.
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

interface EcgAnalysisService :
    NotificationProducer<EcgAnalysisHandlerNotification> {

    val analysisId: Uuid
    val ecgAnalysisRepository: EcgAnalysisRepository
    /**
     * Keyed by lead. The waveform held for each lead is WaveformData.Static.
     */
    val chartData: StateFlow<Map<EcgLead, WaveformData.Static>>
    val ecgDataType: StateFlow<EcgDataType>
    val recordLeads: StateFlow<Set<EcgLead>>
    val filterPreset: StateFlow<EcgAnalysisFiltersPreset>
    val waveformsInfos: StateFlow<AnalysisWaveformsInfos>
    val electrodeInversionCorrections: StateFlow<List<ElectrodeInversionCorrectionType>>
    /**
     * The value is nested lists of Int. Unlike chartData, the outer list is not keyed by EcgLead
     * in this type.
     */
    val rIndexes: StateFlow<List<List<Int>>>
    val hrvData: StateFlow<List<List<HrvPoint>>>
    val ecgAnalysisRecordInfo: StateFlow<EcgAnalysisRecordInfos>
    /**
     * updateLaudistId takes only a nullable id, so the Cardiologist held here must be resolved
     * from that id by the implementation.
     */
    val laudist: StateFlow<Cardiologist?>
    val state: StateFlow<EcgAnalysisState>
    val ecgReportPdfState: StateFlow<EcgReportPdfState>

    val morphologyAnalysisState: StateFlow<EcgMorphologyAnalysisState>
    /**
     * The Int key is the same analysis number taken by selectMorphologyAnalysis,
     * deleteMorphologyAnalysis and getMorphologyAnalysisIndexes.
     */
    val morphologyAnalysesManagers: StateFlow<Map<Int, EcgMorphologyAnalysisManager>>
    val selectedMorphologyAnalysisManager: StateFlow<EcgMorphologyAnalysisManager?>

    val hrvSelectedLead: StateFlow<EcgLead?>
    /**
     * Nullable because selectHrvAnalysisRegionIndexes also accepts null, so having no selected
     * region can be expressed.
     */
    val hrvSelectionAbsoluteIndexes: StateFlow<IntRange?>
    /**
     * These three values are nullable, but their update functions take a non-null Int, so none of
     * the setters can return them to null.
     */
    val hrvMinimumHeartRate: StateFlow<Int?>
    val hrvMeanHeartRate: StateFlow<Int?>
    val hrvMaximumHeartRate: StateFlow<Int?>

    val reportAnalysisFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>

    val reportPhraseBankList: StateFlow<List<PhraseBankItem>>
    val ecgReportComments: StateFlow<String>
    val ecgReportConclusion: StateFlow<String>
    /**
     * updateEcgReportSelectedParameter takes a nullable Int key, while
     * removeEcgReportSelectedParameter needs an existing key.
     */
    val ecgReportSelectedParameters: StateFlow<Map<Int, EcgReportParameter>>
    val ecgReportPdfPageStates: StateFlow<List<EcgReportPagePdfState>>
    /**
     * A List here, but saveAnalysis and generateReportPdf take the page order as a Set. That rules
     * out duplicate ids, and the order then depends on the set's iteration order. Kotlin's default
     * sets keep insertion order.
     */
    val loadedPdfOrder: StateFlow<List<Uuid>>

    fun hasMorphologyAnalysisToIndex(absoluteIndex: Int): Boolean
    fun selectionIsOverlappingWaveforms(absoluteIndexes: IntRange): Boolean
    fun selectionIsOverlappingManagers(absoluteIndexes: IntRange): Boolean
    fun getNumberOfComplexesInSelection(absoluteIndexes: IntRange): Int
    /**
     * Takes a down-sampled range, unlike the overlap and count checks above, which take absolute
     * ranges. The outcome comes back as a MorphologyAnalysisCreatorResult value.
     */
    fun createMorphologyAnalysis(
        downSampledAbsoluteIndexes: IntRange,
        shouldBePromediated: Boolean
    ): MorphologyAnalysisCreatorResult
    fun resetMorphologyAnalysisState()
    fun deleteMorphologyAnalysis(analysisNumber: Int)
    fun finishAnalysis()
    /**
     * The only suspending member. A null result is part of the declared contract.
     */
    suspend fun saveAnalysis(pdfPagesOrder: Set<Uuid>): SaveEcgReportResult?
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
        favorite: Boolean
    )

    fun updateLaudistId(laudistId: Uuid?)
    fun updateEcgReportComments(comments: String)
    fun updateEcgReportConclusion(conclusion: String)
    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
    fun insertSelectedPhraseIdToComments(phraseId: Uuid)
    fun selectEcgReportParameter(parameter: EcgReportParameter)
    fun updateEcgReportSelectedParameter(
        parameterKey: Int?,
        parameter: EcgReportParameter
    )

    fun removeEcgReportSelectedParameter(parameterKey: Int)

    fun detectRIndexes(lead: EcgLead)

    fun generateCoverPage(
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String,
        reportConclusion: String,
        reportParameters: List<EcgReportParameter>?
    )

    /**
     * The Uuid.random() default is evaluated on each call, so every call without an id makes a new
     * page. Pass an existing id to target a page that already exists.
     */
    fun generateEcgReportMiniholterPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        lead: EcgLead,
        speed: EcgSpeed,
        gain: EcgGain,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid = Uuid.random(),
    )

    fun generateEcgReportParallelPdfPage(
        downSampledAbsoluteIndexes: IntRange,
        leads: Set<EcgLead>,
        speed: EcgSpeed,
        gain: EcgGain,
        orientation: PageOrientation,
        pageId: Uuid = Uuid.random(),
    )

    fun generateEcgReportHrvPdfPage(
        absoluteIndexes: IntRange,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        pageId: Uuid = Uuid.random(),
    )

    fun deleteEcgReportPdfPage(id: Uuid)
    /**
     * Pages are addressed only by the Uuid they were generated with. This is why the generate
     * functions accept a caller-supplied pageId.
     */
    fun tryGeneratePdfPageAgain(id: Uuid)

    fun generateReportPdf(
        pdfPath: Path,
        pdfPagesOrder: Set<Uuid>
    )

    fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)

    /**
     * Corrections are added by value but removed by list position in
     * electrodeInversionCorrections.
     */
    fun removeLeadInversionCorrection(index: Int)

    fun useFilterPreset(preset: EcgAnalysisFiltersPreset)
}
