/*
 * Reports Bluetooth as unavailable, yet answers every enabled, permission and request call with
 * true.
 */
package vet.inpulse.app.util

object NoopBluetoothPermission : BluetoothPermission {
    override val isAvailable: Boolean get() = false
    override fun isEnabled(): Boolean = true
    override fun hasPermissions(): Boolean = true
    override suspend fun requestEnable(): Boolean = true
    override suspend fun requestPermissions(): Boolean = true
}
