/*
 * Passes every sub-module notification unchanged to the parent view model's emitNotification, with
 * no filtering or mapping.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector

internal class ViewModelNotificationsCollector(private val viewModel: EcgAnalysisViewModelImpl) : FlowCollector<EcgAnalysisViewModelNotifications> {
	override suspend fun emit(value: EcgAnalysisViewModelNotifications) {
		this.viewModel.emitNotification(value)
	}
}
