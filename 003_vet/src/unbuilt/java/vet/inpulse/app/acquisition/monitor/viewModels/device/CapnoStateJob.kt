/*
 * Feeds the capnography module's state flow into a CapnoStateCollector; collect suspends until
 * that flow completes or the calling coroutine is cancelled.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule

internal class CapnoStateJob(
    private val module: CapnoAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun collect() {
        module.state.collect(CapnoStateCollector(viewModel))
    }
}
