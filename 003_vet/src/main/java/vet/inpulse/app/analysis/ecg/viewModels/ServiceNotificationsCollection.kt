/*
 * Routes the analysis service's notifications through HandlerNotificationsCollector for as long as
 * the flow runs.
 */
package vet.inpulse.app.analysis.ecg.viewModels

internal class ServiceNotificationsCollection(private val viewModel: EcgAnalysisViewModelImpl) {
	suspend fun collect() = this.viewModel.service.notifications.collect(HandlerNotificationsCollector(this.viewModel))
}
