/*
 * Collects the handler's connection statistics with a collector bound to this view model,
 * suspending while the flow runs.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

internal suspend fun DeviceAcquisitionViewModel.collectConnectionStatistics() {
    acquisitionHandler.connectionStatistics.collect(ConnectionStatisticsCollector(this))
}
