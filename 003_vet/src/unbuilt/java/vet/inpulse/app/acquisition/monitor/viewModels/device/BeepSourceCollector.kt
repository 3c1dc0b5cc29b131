/*
 * Applies each beep source chosen in preferences to the pulse beep module, and logs the old and
 * new source.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

class BeepSourceCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel, private val pulseBeepModule: PulseBeepAcquisitionControllerModule
) : FlowCollector<BeepSource> {
    override suspend fun emit(value: BeepSource) {
        // Logged before the assignment, so the message reads the previous source from the module.
        viewModel.logger.d { "beep source changed from ${pulseBeepModule.selectedBeepSource} to $value" }
        pulseBeepModule.selectedBeepSource = value
    }
}
