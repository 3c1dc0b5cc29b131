/*
 * Declares the top-level contract of the ECG analysis screen. It hands out one sub-view-model per
 * analysis module and publishes the analysis settings, save status and report-PDF status as
 * StateFlows. It also takes commands that change them. Saves are announced as Uuid events on
 * SharedFlows, and user messages go out through NotificationProducer. The only logic defined here
 * is module stepping: goToPrev and goToNext read selectedModule.value and call setSelectedModule,
 * so an implementation gets that navigation once those two members work.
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
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.NotificationProducer

interface EcgAnalysisViewModel : NotificationProducer<EcgAnalysisViewModelNotifications> {

	/**
	 * Sub-view-models are plain vals, not flows, so each one stays the same object for as long as
	 * its owner exists.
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
	val speciesParamsPreset: StateFlow<SpeciesParamsPreset>

	/**
	 * These are SharedFlows rather than StateFlows: they emit the Uuid of a saved analysis as an
	 * event and hold no current value for a late collector to read.
	 */
	val onSaved: SharedFlow<Uuid>
	val onSavedLocallyOnly: SharedFlow<Uuid>

	val isSaving: StateFlow<Boolean>
	val showSaveFailedDialog: StateFlow<Boolean>

	/**
	 * State representing the theme mode of the current analysis.
	 */
	val analysisThemeMode: StateFlow<ThemeMode>
	val allPdfPagesIsGenerated: StateFlow<Boolean>

	fun toggleAnalysisThemeMode()
	fun saveAnalysis()
	fun dismissSaveFailedDialog()
	fun setSelectedModule(module: EcgAnalysisModules)
	/**
	 * Hotkeys of the analysis screen: select the module before or after the current one, staying
	 * on the first or last module at the ends.
	 */
	fun goToPrev() {
		val modules = EcgAnalysisModules.entries
		// Example: on the first module, 0 - 1 = -1 is raised to 0, so the selection stays put; if
		// selectedModule.value were not among the entries, indexOf gives -1 and -2 becomes 0,
		// landing on the first module.
		setSelectedModule(modules[(modules.indexOf(selectedModule.value) - 1).coerceAtLeast(0)])
	}

	fun goToNext() {
		val modules = EcgAnalysisModules.entries
		// Example with five modules: from index 4, 4 + 1 = 5 is cut to lastIndex 4 and the
		// selection stays; a value not found gives -1 + 1 = 0, the first module.
		setSelectedModule(modules[(modules.indexOf(selectedModule.value) + 1).coerceAtMost(modules.lastIndex)])
	}
	fun addLeadInversionCorrection(correction: ElectrodeInversionCorrectionType)
	/**
	 * Removal takes a position in electrodeInversionCorrections rather than a correction value,
	 * since that list can hold the same type more than once.
	 */
	fun removeLeadInversionCorrection(index: Int)
	fun useFilterPreset(preset: EcgAnalysisFiltersPreset)
	fun useSpeciesParamsPreset(preset: SpeciesParamsPreset)
	fun generateReportPdf(pdfPath: Path)
	fun dispose()
}
