/*
 * Converts a normal device battery reading into the app's battery model.
 */
@file:JvmName("BatteryAcquisitionControllerModuleImplKt")

package vet.inpulse.core.acquisition.modules.implementations

import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.data.BatteryInfo

fun BatteryInfo.Normal.toModel(): BatteryInfoModel {
    // Charging counts as true if the flag is true or the duration is negative, so a null flag with
    // -5 minutes gives true.
    return BatteryInfoModel(
        charge,
        (isCharging ?: false) || durationInMinutes < 0,
        durationInMinutes,
        tempKelvinTimes10
    )
}
