package vet.inpulse.app.util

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
