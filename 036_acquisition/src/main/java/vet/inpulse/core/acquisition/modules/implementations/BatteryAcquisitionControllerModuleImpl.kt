/*
 * Mirrors a device's battery readings into a state flow that starts as null. At construction, a
 * coroutine is launched in the given scope and collects the device stream for as long as that
 * scope runs. Normal readings are converted and published. Unknown readings are tolerated for a
 * while before the published value is cleared.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.BatteryModule

class BatteryAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    device: BatteryModule
) : BatteryAcquisitionControllerModule {

    override val deviceBatteryStream: MutableStateFlow<BatteryInfoModel?> = MutableStateFlow(null)

    init {
        scope.launch {
            // The failure counter lives only inside this coroutine. For example, Unknown, Unknown
            // keeps the last reading, a third Unknown publishes null, and any Normal resets the
            // count.
            var consecutiveMeasurementFails = 0
            device.batteryStream().collect { chargeInfo ->
                when (chargeInfo) {
                    BatteryInfo.Unknown -> {
                        consecutiveMeasurementFails++
                        // The reading is only cleared after more than two failures in a row.
                        if (consecutiveMeasurementFails > 2) {
                            deviceBatteryStream.update { null }
                        }
                    }

                    is BatteryInfo.Normal -> {
                        // Resetting here means only unbroken runs of Unknown readings can clear
                        // the reading.
                        consecutiveMeasurementFails = 0
                        deviceBatteryStream.update {
                            chargeInfo.toModel()
                        }
                    }
                }
            }
        }
    }
}
