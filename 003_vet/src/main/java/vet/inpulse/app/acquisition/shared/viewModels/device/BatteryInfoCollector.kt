/*
 * Forwards each battery reading from the flow straight into the view model's battery state,
 * replacing whatever value was stored before.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.BatteryInfoModel

internal class BatteryInfoCollector(
    private val viewModel: DeviceAcquisitionViewModel,
) : FlowCollector<BatteryInfoModel> {
    override suspend fun emit(value: BatteryInfoModel) {
        viewModel.battery.update { value }
    }
}
