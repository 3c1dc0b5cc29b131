/*
 * Merges scroll requests from the mini-Holter, parallel, morphology and HRV view models. Each
 * request names its own target module, which need not be the module that sent it.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.merge

internal class ScrollRequestsCollection(private val viewModel: EcgAnalysisViewModelImpl) {
	suspend fun collect() {
		merge(*arrayOf(
			this.viewModel.miniHolterViewModel.onScrollToIndexOnModuleRequest,
			this.viewModel.parallelViewModel.onScrollToIndexOnModuleRequest,
			this.viewModel.morphologyViewModel.onScrollToIndexOnModuleRequest,
			this.viewModel.hrvViewModel.onScrollToIndexOnModuleRequest
		)).collect(ScrollToIndexCollector(this.viewModel))
	}
}
