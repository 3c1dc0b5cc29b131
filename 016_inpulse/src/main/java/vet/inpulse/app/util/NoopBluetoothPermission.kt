/*
 * Stands in for Bluetooth permission handling where nothing has to be asked. Availability depends
 * only on the current platform, and every enable and permission query or request reports success
 * at once.
 */
package vet.inpulse.app.util

import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

object NoopBluetoothPermission : BluetoothPermission {
    override fun isAvailable(): Boolean =
        when (NativePlatform.current) {
            is KotlinPlatform.Desktop -> true
            is KotlinPlatform.Ios -> true
            else -> false
        }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun hasPermissions(): Boolean {
        return true
    }

    override suspend fun requestEnable(): Boolean {
        return true
    }

    override suspend fun requestPermissions(): Boolean {
        return true
    }
}
