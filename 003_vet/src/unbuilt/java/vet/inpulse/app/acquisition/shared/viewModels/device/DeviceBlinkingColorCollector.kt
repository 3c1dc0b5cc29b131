/*
 * Converts each blinking color from the flow to the UI color type and stores it in the view model.
 * A null color stays null, which clears the stored color.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.shared.utils.toComposeColor
import vet.inpulse.miroza.core.util.RgbColor

internal class DeviceBlinkingColorCollector(
    private val viewModel: DeviceAcquisitionViewModel,
) : FlowCollector<RgbColor?> {
    override suspend fun emit(value: RgbColor?) {
        viewModel.deviceBlinkingColor.update { value?.toComposeColor() }
    }
}
