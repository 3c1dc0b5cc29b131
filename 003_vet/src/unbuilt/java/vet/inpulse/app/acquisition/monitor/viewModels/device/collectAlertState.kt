/*
 * Mirrors the alert module's state into the view model until collection ends, then resets the view
 * model's alert state to a fresh default.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

suspend fun collectAlertState(
    alertModule: AlertAcquisitionControllerModule,
    viewModel: MonitorAcquisitionDeviceViewModel
) {
    // The finally block also runs on cancellation, but only alertState is reset; box flags and the
    // apnea flag keep their last values.
    try {
        alertModule.alertState.collect(AlertStateCollector(viewModel))
    } finally {
        // Clear any shown alerts once collection stops
        viewModel.alertState.update { AcquisitionAlertState() }
    }
}
