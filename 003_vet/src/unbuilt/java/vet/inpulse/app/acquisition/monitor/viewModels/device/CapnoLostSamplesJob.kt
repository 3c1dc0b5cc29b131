/*
 * Feeds the capnography module's lostSamples flow into a new CapnoLostSamplesCollector; collect
 * suspends until that flow completes or the calling coroutine is cancelled.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule

internal class CapnoLostSamplesJob(
    private val module: CapnoAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun collect() {
        module.lostSamples.collect(CapnoLostSamplesCollector(viewModel))
    }
}
