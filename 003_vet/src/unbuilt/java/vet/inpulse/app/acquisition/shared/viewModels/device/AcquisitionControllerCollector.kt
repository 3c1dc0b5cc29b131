/*
 * Reacts to each acquisition controller the flow emits. A non-null controller gets its battery and
 * blinker modules handed to the view model. A null controller clears the battery and blinker
 * state.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.DeviceBlinkerControllerModule

internal class AcquisitionControllerCollector(
    private val viewModel: DeviceAcquisitionViewModel,
) : FlowCollector<AcquisitionController?> {
    override suspend fun emit(value: AcquisitionController?) {
        val controller = value
        if (controller != null) {
            // Only the first module of each kind is passed, or null when the controller has none.
            // The block's receiver scope is passed along as the coroutine scope.
            controller.launchWhileConnected { _ ->
                viewModel.configureBattery(
                    coroutineScope = this,
                    module = controller.modules.filterIsInstance<BatteryAcquisitionControllerModule>().firstOrNull(),
                )
                viewModel.configureBlinker(
                    coroutineScope = this,
                    module = controller.modules.filterIsInstance<DeviceBlinkerControllerModule>().firstOrNull(),
                )
            }
        } else {
            viewModel.resetBatteryAndBlinker()
        }
    }
}
