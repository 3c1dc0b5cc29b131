/*
 * Narrows each map of download progress, keyed by report id, to the one entry for the view model's
 * requested report and forwards it downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

private class RequestedReportProgressCollector<T>(
	private val collector: FlowCollector<SyncDownloadProgress>,
	private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : FlowCollector<Map<*, SyncDownloadProgress>> {

	/**
	 * The requested id is read on every emission, so a change in the view model applies from the
	 * next map.
	 */
	override suspend fun emit(value: Map<*, SyncDownloadProgress>) {
		// Reports without a progress entry are treated as idle
		val record: SyncDownloadProgress = value.get(key = viewModel.requestedReportId)
			?: SyncDownloadProgress.Idle(viewModel.requestedReportId)

		collector.emit(value = record)
	}
}
