/*
 * Device state captured at timeMillis; battery and wifi fields are nullable, so each may be absent
 * independently.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiStatus

data class StateSnapshot(
    val timeMillis: Long,
    val batteryInfo: BatteryInfo?,
    val wifiConfiguration: WifiConfiguration?,
    val wifiStatus: WifiStatus?,
)
