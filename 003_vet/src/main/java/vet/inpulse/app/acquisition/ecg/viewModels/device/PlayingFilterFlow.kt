/*
 * Wraps an upstream ECG flow so that each collect call subscribes to upstream through a new
 * PlayingFilterCollector. Collectors therefore receive only samples emitted while playing.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.models.EcgLeadData

internal class PlayingFilterFlow(
    private val upstream: Flow<EcgLeadData>,
    private val viewModel: EcgAcquisitionDeviceViewModel,
) : Flow<EcgLeadData> {

    override suspend fun collect(collector: FlowCollector<EcgLeadData>) {
        upstream.collect(PlayingFilterCollector(collector, viewModel))
    }
}
