/*
 * Wraps an upstream ECG flow so that collecting it passes samples through the sync filter before
 * the caller's collector sees them.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.models.EcgLeadData

class EcgSyncFilterFlow(
	private val upstream: Flow<EcgLeadData>,
	private val viewModel: MonitorAcquisitionDeviceViewModel,
) : Flow<EcgLeadData> {
	override suspend fun collect(collector: FlowCollector<EcgLeadData>) {
		// canAddEcg is checked once for each sample, not once for each collection.
		upstream.collect(EcgSyncFilterCollector(collector, viewModel))
	}
}
