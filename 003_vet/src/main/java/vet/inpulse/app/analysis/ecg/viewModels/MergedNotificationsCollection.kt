/*
 * Combines the notification flows of six sub-module view models into one stream and relays each
 * notification unchanged to the parent view model.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

internal class MergedNotificationsCollection(private val viewModel: EcgAnalysisViewModelImpl) {
	suspend fun collect() {
		// merge collects all sources concurrently, so notifications from different modules arrive
		// interleaved as emitted.
		merge(*arrayOf<Flow<EcgAnalysisViewModelNotifications>>(
			this.viewModel.miniHolterViewModel.notifications,
			this.viewModel.parallelViewModel.notifications,
			this.viewModel.morphologyViewModel.notifications,
			this.viewModel.hrvViewModel.notifications,
			this.viewModel.reportConclusionViewModel.notifications,
			this.viewModel.reportChartsViewModel.notifications
		)).collect(ViewModelNotificationsCollector(this.viewModel))
	}
}
