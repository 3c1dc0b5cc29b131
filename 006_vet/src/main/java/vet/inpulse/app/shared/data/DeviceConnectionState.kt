/*
 * Models a device connection as one of four states (connecting, connected, disconnecting,
 * disconnected) and maps each to a display title and icon for Compose UI. Both properties are
 * Composable getters, so they can only be read during composition.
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

import vet.inpulse.app.shared.utils.icon
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * Sealed, so the `when` expressions below stay exhaustive without an else branch; a new state must
 * be handled in both.
 */
sealed interface DeviceConnectionState {

    data class Connecting(val deviceMacAddress: String) : DeviceConnectionState

    data class Connected(
        val deviceInfo: DeviceInfo,
        val iface: IOOperator.Interface
    ) : DeviceConnectionState

    /**
     * The address may be null; neither title nor icon reads it.
     */
    data class Disconnecting(val deviceMacAddress: String?) : DeviceConnectionState

    data object Disconnected : DeviceConnectionState

    val title: String
        @Composable
        get() = when (this) {
            is Connecting -> stringResource(Res.string.connection_state_connecting)
            is Connected -> deviceInfo.friendlyName ?: deviceInfo.deviceType.friendlyName()
            is Disconnecting -> stringResource(Res.string.connection_state_disconnecting)
            Disconnected -> stringResource(Res.string.connection_state_disconnected)
        }

    val icon: ImageVector
        @Composable
        get() = when (this) {
            is Connecting -> Icons.Default.Sensors
            is Connected -> iface.icon
            is Disconnecting -> Icons.Default.SensorsOff
            Disconnected -> Icons.Default.Warning
        }

}
