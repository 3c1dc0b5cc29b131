/*
 * Keeps the pulse beep module's selected source in step with the preference flow, suspending as
 * long as that flow is collected.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

suspend fun collectBeepSource(
    pulseBeepModule: PulseBeepAcquisitionControllerModule,
    viewModel: MonitorAcquisitionDeviceViewModel
) {
    viewModel.preferences.selectedBeepSource.collect(
        BeepSourceCollector(viewModel, pulseBeepModule)
    )
}
