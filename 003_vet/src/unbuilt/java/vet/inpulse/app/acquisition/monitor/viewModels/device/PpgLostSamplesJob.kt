/*
 * Feeds the PPG module's lost-sample stream into the view model through PpgLostSamplesCollector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule

internal class PpgLostSamplesJob(
    private val ppgModule: PpgAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    /**
     * Needs this job and a CoroutineScope as receivers, and returns only when lostSamples
     * completes.
     */
    suspend operator fun CoroutineScope.invoke() {
        ppgModule.lostSamples.collect(PpgLostSamplesCollector(viewModel))
    }
}
