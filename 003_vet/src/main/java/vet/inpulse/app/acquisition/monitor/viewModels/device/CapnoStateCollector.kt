/*
 * Copies each capnography state emitted upstream into the view model's capnoState, replacing the
 * previous value outright instead of merging with it.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.CapnoState

internal class CapnoStateCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<CapnoState> {
    override suspend fun emit(value: CapnoState) {
        viewModel.capnoState.update { value }
    }
}
