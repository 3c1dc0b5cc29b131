/*
 * Writes each emitted module into the parent's selectedModule state and replaces the previous
 * value whatever it was.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules

internal class SelectedModuleCollector(private val viewModel: EcgAnalysisViewModelImpl) : FlowCollector<EcgAnalysisModules> {
	override suspend fun emit(value: EcgAnalysisModules) {
		this.viewModel.selectedModule.update { _ -> value }
	}
}
