/*
 * Describes each connection interface with its label, icon and highest allowed sampling frequency.
 * The allowance check compares enum positions, so it depends on the frequency enum staying in
 * ascending order.
 */
package vet.inpulse.app.shared.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

sealed class DeviceInterface(
    val displayText: String,
    val icon: ImageVector,
    val maxSamplingFrequency: DeviceInterfaceSamplingFrequency
) {
    /**
     * Bluetooth caps at HZ_1000 (ordinal 1), so HZ_2000 (ordinal 2) is rejected while HZ_500
     * (ordinal 0) and HZ_1000 pass.
     */
    fun samplingFrequencyIsAllowed(samplingFrequency: DeviceInterfaceSamplingFrequency): Boolean =
        samplingFrequency.ordinal <= maxSamplingFrequency.ordinal

    data object Bluetooth : DeviceInterface(
        "Bluetooth",
        Icons.Default.Bluetooth,
        DeviceInterfaceSamplingFrequency.HZ_1000
    )

    data object Usb : DeviceInterface(
        "USB",
        Icons.Default.Usb,
        DeviceInterfaceSamplingFrequency.HZ_2000
    )

    data object Wifi : DeviceInterface(
        "Wi-Fi",
        Icons.Default.Wifi,
        DeviceInterfaceSamplingFrequency.HZ_4000
    )
}
