/*
 * Merges module-change requests from the morphology and report-conclusion view models and makes
 * each one the parent's selected module.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.merge

internal class ModuleRequestsCollection(private val viewModel: EcgAnalysisViewModelImpl) {
	suspend fun collect() {
		merge(*arrayOf(
			this.viewModel.morphologyViewModel.onChangeToModuleRequest,
			this.viewModel.reportConclusionViewModel.onChangeToModuleRequest
		)).collect(SelectedModuleCollector(this.viewModel))
	}
}
