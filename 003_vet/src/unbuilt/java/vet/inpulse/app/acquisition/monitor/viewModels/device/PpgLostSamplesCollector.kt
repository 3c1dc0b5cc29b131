/*
 * Records each PPG lost-sample count in the view model and logs it.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PpgLostSamplesCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(lost: Int) {
        // The new count replaces the old one rather than adding to it, so the state holds the
        // latest reported count.
        viewModel.ppgLostSamples.update { lost }
        viewModel.logger.d { "PPG lost samples: $lost" }
    }
}
