/*
 * Asks once per key for Bluetooth permission or enabling, then tells the callback whether
 * Bluetooth is available, permitted and on.
 */
package vet.inpulse.app.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope

val LocalBluetoothPermission = staticCompositionLocalOf<BluetoothPermission> {
    NoopBluetoothPermission
}

@Composable
fun EnsureBluetoothReady(
    key: Any?,
    onBluetoothReady: (Boolean) -> Unit
) {
    val bluetoothPermission = LocalBluetoothPermission.current
    val block: suspend CoroutineScope.() -> Unit =
        remember(bluetoothPermission, onBluetoothReady) {
            {
                val available = bluetoothPermission.isAvailable()
                var permission = bluetoothPermission.hasPermissions()
                var enabled = bluetoothPermission.isEnabled()
                if (available) {
                    // Only one request is made first, and permissions take priority over enabling.
                    if (!permission) bluetoothPermission.requestPermissions()
                    else if (!enabled) bluetoothPermission.requestEnable()
                }

                // Re-check the state after the requests above
                permission = bluetoothPermission.hasPermissions()
                enabled = bluetoothPermission.isEnabled()
                // Once permission is held but Bluetooth is still off, enabling is requested again
                // and its result decides the callback value.
                if (!permission || enabled) onBluetoothReady(available && permission && enabled)
                else {
                    enabled = bluetoothPermission.requestEnable()
                    onBluetoothReady(available && permission && enabled)
                }
            }
        }

    // A new key, permission handler or callback restarts the effect and cancels any running check.
    LaunchedEffect(key, block)
}
