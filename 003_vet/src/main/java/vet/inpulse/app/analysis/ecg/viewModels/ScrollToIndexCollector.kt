/*
 * Carries out a cross-module scroll request: the target module becomes the selected one, and then
 * the index is passed to that module's view model.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.IndexToScrollOnEcgAnalysisModule

internal class ScrollToIndexCollector(private val viewModel: EcgAnalysisViewModelImpl) : FlowCollector<IndexToScrollOnEcgAnalysisModule> {
	override suspend fun emit(value: IndexToScrollOnEcgAnalysisModule) {
		val (index, targetModule) = value
		// The selection is updated before dispatch, so an unsupported module is already stored as
		// selected when error throws IllegalStateException out of the collection.
		this.viewModel.selectedModule.update { _ -> targetModule }
		
		when (targetModule) {
			EcgAnalysisModules.MINI_HOLTER -> this.viewModel.miniHolterViewModel.scrollToIndex(index)
			
			EcgAnalysisModules.PARALLEL -> this.viewModel.parallelViewModel.scrollToIndex(index)
			
			EcgAnalysisModules.MORPHOLOGY -> this.viewModel.morphologyViewModel.scrollToIndex(index)
			
			EcgAnalysisModules.HRV -> this.viewModel.hrvViewModel.scrollToIndex(index)
			
			else -> error("Not supported module")
		}
	}
}
