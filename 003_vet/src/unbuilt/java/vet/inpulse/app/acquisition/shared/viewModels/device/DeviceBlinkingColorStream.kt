/*
 * Mirrors a blinker module's color stream into the view model. The finally block resets the color
 * to null, so it clears on completion, error or cancellation.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.DeviceBlinkerControllerModule

internal suspend fun DeviceAcquisitionViewModel.configureBlinkerStream(
    module: DeviceBlinkerControllerModule,
) {
    try {
        module.blinkingColor.collect(DeviceBlinkingColorCollector(this))
    } finally {
        deviceBlinkingColor.update { null }
    }
}
