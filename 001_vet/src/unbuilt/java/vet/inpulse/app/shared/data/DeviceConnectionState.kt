/*
 * Models a device connection as four states and maps each one to a display title and icon for
 * Compose UI. Connecting and Disconnecting carry a MAC address, Connected carries the device info
 * and the IO interface in use, and Disconnected carries nothing. Both title and icon are
 * Composable getters, so they can be read only inside a composition.
 */
package vet.inpulse.app.shared.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connection_state_connecting
import zalnenex.app.generated.resources.connection_state_disconnected
import zalnenex.app.generated.resources.connection_state_disconnecting

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInfo

sealed interface DeviceConnectionState {
    data class Connecting(val deviceMacAddress: String) : DeviceConnectionState
    data class Connected(val deviceInfo: DeviceInfo, val iface: IOOperator.Interface) :
        DeviceConnectionState

    /**
     * The address is nullable here, unlike Connecting, so UI code must not assume it is present
     * while disconnecting.
     */
    data class Disconnecting(val deviceMacAddress: String?) : DeviceConnectionState
    data object Disconnected : DeviceConnectionState

    /**
     * Connected shows the device's own friendlyName when non-null and otherwise falls back to
     * friendlyName() of its device type; the other states use localized strings.
     */
    val title: String
        @Composable
        get() = when (this) {
            is Connecting -> stringResource(Res.string.connection_state_connecting)
            is Connected -> deviceInfo.friendlyName ?: deviceInfo.deviceType.friendlyName()
            is Disconnecting -> stringResource(Res.string.connection_state_disconnecting)
            Disconnected -> stringResource(Res.string.connection_state_disconnected)
        }
    /**
     * Connected takes its icon from the active interface; since each when covers every subtype,
     * adding a state requires updating both getters.
     */
    val icon: ImageVector
        @Composable
        get() = when (this) {
            is Connecting -> Icons.Default.Sensors
            is Connected -> iface.getIcon()
            is Disconnecting -> Icons.Default.SensorsOff
            Disconnected -> Icons.Default.Warning
        }
}
