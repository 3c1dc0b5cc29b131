package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * Monitors the module's alert state and forwards it to the view model.
 * Resets the alert state and the snooze when collection ends.
 */
class AlertStateMonitor(
    private val module: AlertAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel
) {
    suspend fun monitor() {
        try {
            // Starting from an empty state means any issue present in the first emission counts as
            // new and clears the snooze.
            val previousState = AcquisitionAlertState()
            module.alertState.collect(
                MonitorAlertStateCollector(viewModel, previousState)
            )
        } catch (e: Throwable) {
            viewModel.alertState.update { AcquisitionAlertState() }
            viewModel.isAlertSnoozedInternal.update { false }
            throw e
        }
    }
}
