package vet.inpulse.app.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope

/**
 * Gestor de permissões de Bluetooth da plataforma; por omissão NoopBluetoothPermission.
 */
val LocalBluetoothPermission = staticCompositionLocalOf<BluetoothPermission> {
    NoopBluetoothPermission
}

/**
 * Pede permissões/ativação do Bluetooth quando necessário e reporta em [onBluetoothReady]
 * se o Bluetooth ficou pronto. Volta a verificar sempre que [key] muda.
 */
@Composable
fun EnsureBluetoothReady(
    key: Any?,
    onBluetoothReady: (Boolean) -> Unit,
) {
    val bluetoothPermission = LocalBluetoothPermission.current
    // Keyed on the manager and callback so a new callback restarts the effect instead of calling a
    // stale one.
    val action = remember<suspend CoroutineScope.() -> Unit>(bluetoothPermission, onBluetoothReady) {
        {
            val bluetoothAvailable = bluetoothPermission.isAvailable()
            if (bluetoothAvailable) {
                if (!bluetoothPermission.hasPermissions()) {
                    bluetoothPermission.requestPermissions()
                } else if (!bluetoothPermission.isEnabled()) {
                    bluetoothPermission.requestEnable()
                }
            }
            val permissionsGranted = bluetoothPermission.hasPermissions()
            val bluetoothEnabled = bluetoothPermission.isEnabled()

            // Reports at once when permissions are missing or Bluetooth is already on; otherwise a
            // second enable request is made.
            if (!permissionsGranted || bluetoothEnabled) {
                onBluetoothReady(bluetoothAvailable && permissionsGranted && bluetoothEnabled)
            } else {
                // Reached only with permissions granted and Bluetooth still off, so the result of
                // this request decides readiness.
                val enableRequested = bluetoothPermission.requestEnable()
                onBluetoothReady(bluetoothAvailable && permissionsGranted && enableRequested)
            }
        }
    }
    LaunchedEffect(key, action)
}

/**
 * Bluetooth availability and runtime permission access, provided by platform code.
 *
 * Acquire it via [LocalBluetoothPermission]; by default a no-op implementation is installed.
 */
interface BluetoothPermission {
    /** Whether the device has a Bluetooth adapter at all. */
    fun isAvailable(): Boolean

    /** Whether the system Bluetooth adapter is currently switched on. */
    fun isEnabled(): Boolean

    /** Whether all required permissions are granted. */
    fun hasPermissions(): Boolean

    /** Prompts the system Bluetooth-enable dialog. Returns true if bluetooth is enabled. */
    suspend fun requestEnable(): Boolean

    /** Prompts for the required permissions. Returns true if every permission was granted. */
    suspend fun requestPermissions(): Boolean
}
