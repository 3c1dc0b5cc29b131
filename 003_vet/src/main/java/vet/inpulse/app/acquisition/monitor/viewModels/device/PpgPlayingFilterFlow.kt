/*
 * Collecting this flow sends every upstream sample through PpgPlayingFilterCollector, so the given
 * collector receives samples only while the view model is playing.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

class PpgPlayingFilterFlow(
    private val upstream: Flow<PpgAcquisitionData>,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : Flow<PpgAcquisitionData> {
    override suspend fun collect(collector: FlowCollector<PpgAcquisitionData>) {
        upstream.collect(PpgPlayingFilterCollector(collector, viewModel))
    }
}
