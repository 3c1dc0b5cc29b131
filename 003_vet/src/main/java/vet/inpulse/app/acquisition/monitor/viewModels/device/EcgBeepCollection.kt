/*
 * Collects the module's beep stream with an EcgBeepCollector; a null module means nothing is
 * collected.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

internal suspend fun collectEcgBeeps(
    beepModule: PulseBeepAcquisitionControllerModule?,
    viewModel: MonitorAcquisitionDeviceViewModel,
) {
    beepModule?.beepStream?.collect(EcgBeepCollector(viewModel))
}
