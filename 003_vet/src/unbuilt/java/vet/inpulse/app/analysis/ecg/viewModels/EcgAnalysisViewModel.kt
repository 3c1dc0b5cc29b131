/*
 * Defines the ECG analysis screen as a whole. It holds one child view model per analysis module or
 * report section and exposes record, analysis, filter, theme and report state as state flows. It
 * accepts commands for saving, module selection, electrode inversion corrections, filter presets
 * and PDF generation. It is also a notification producer typed to
 * EcgAnalysisViewModelNotifications.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.NotificationProducer

interface EcgAnalysisViewModel :
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    /**
     * These child view models are exposed directly, so each module screen binds to its own
     * instance rather than through this interface.
     */
    val miniHolterViewModel: EcgAnalysisMiniHolterViewModel
    val parallelViewModel: EcgAnalysisParallelViewModel
    val morphologyViewModel: EcgAnalysisMorphologyViewModel
    val hrvViewModel: EcgAnalysisHrvViewModel
    val reportConclusionViewModel: EcgAnalysisReportConclusionViewModel
    val reportChartsViewModel: EcgAnalysisReportChartsViewModel

    val recordInfosViewState: StateFlow<EcgRecordInfosViewState>
    val electrodeInversionCorrections: StateFlow<List<ElectrodeInversionCorrectionType>>
    val minSamplingFrequency: StateFlow<Float>
    val state: StateFlow<EcgAnalysisState>
    val ecgReportPdfState: StateFlow<EcgReportPdfState>
    val morphologyAnalysisState: StateFlow<EcgMorphologyAnalysisState>
    val selectedModule: StateFlow<EcgAnalysisModules>
    val timeViewState: StateFlow<EcgTimeViewState>
    val filterPreset: StateFlow<EcgAnalysisFiltersPreset>
    /**
     * A SharedFlow rather than state, so saves arrive as events carrying a Uuid, not as a current
     * value.
     */
    val onSaved: SharedFlow<Uuid>
    val analysisThemeMode: StateFlow<ThemeMode>
    val allPdfPagesIsGenerated: StateFlow<Boolean>

    fun toggleAnalysisThemeMode()
    fun saveAnalysis()
    fun setSelectedModule(module: EcgAnalysisModules)
    fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)
    /**
     * Takes a position rather than a correction, unlike addLeadInversionCorrection.
     */
    fun removeLeadInversionCorrection(index: Int)
    fun useFilterPreset(preset: EcgAnalysisFiltersPreset)
    /**
     * Returns Unit, so the caller learns the outcome only from the exposed flows or notifications.
     */
    fun generateReportPdf(pdfPath: Path)
    fun dispose()

}
