/*
 * Tracks devices by MAC address in a state flow. holdDevice and free atomically swap in a new map,
 * and getDeviceOrNull reads the current snapshot. Freeing drops the entry and runs the device's
 * disconnect on an IO coroutine without waiting for it.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.appLogModule
import vet.inpulse.miroza.core.device.types.Device

class DevicesHolder() {
    private val devices = MutableStateFlow<Map<String, Device>>(emptyMap())

    private val logger = appLogModule.getLogger(this::class)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getDeviceOrNull(mac: String): Device? {
        return devices.value[mac]
    }

    fun holdDevice(device: Device) {
        val mac = device.deviceInfo.macAddress
        // A device whose MAC is already present replaces the old entry, and the old device is not
        // disconnected.
        devices.update { old -> old.plus(mac to device) }
    }

    fun free(mac: String) {
        logger.d { "free called for $mac" }
        devices.update { old ->
            val device = old[mac]
            // An unknown MAC launches nothing and leaves the map unchanged.
            device?.let {
                scope.launch {
                    logger.d { "device.disconnect WILL be called" }
                    it.disconnect()
                }
            }
            return@update old.minus(mac)
        }
    }
}
