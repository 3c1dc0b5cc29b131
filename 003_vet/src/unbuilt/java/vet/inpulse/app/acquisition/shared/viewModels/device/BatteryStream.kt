/*
 * Mirrors a battery module's stream into the view model's battery state. The finally block clears
 * that state whenever collection ends, whether by completion, error or cancellation.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule

internal suspend fun DeviceAcquisitionViewModel.configureBatteryStream(
    module: BatteryAcquisitionControllerModule,
) {
    try {
        module.deviceBatteryStream.collect(BatteryInfoCollector(this))
    } finally {
        battery.update { null }
    }
}
