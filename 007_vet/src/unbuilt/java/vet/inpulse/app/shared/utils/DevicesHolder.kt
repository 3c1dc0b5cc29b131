/*
 * Tracks held devices by MAC address in a state flow. holdDevice adds or replaces an entry, and
 * free removes the entry and disconnects that device on a background IO scope.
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

class DevicesHolder {
    private val devices = MutableStateFlow<Map<String, Device>>(mapOf())

    private val logger = appLogModule.getLogger(this::class)

    /**
     * SupervisorJob keeps one failed disconnect from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getDeviceOrNull(mac: String): Device? {
        return devices.value[mac]
    }

    fun holdDevice(device: Device) {
        val mac = device.deviceInfo.macAddress
        // A second device with the same MAC replaces the first one, and the first is not
        // disconnected.
        devices.update { it + (mac to device) }
    }

    fun free(mac: String) {
        logger.d { "free called for $mac" }
        devices.update {
            var map = it
            it[mac]?.let { device ->
                scope.launch {
                    logger.d { "device.discoonect WILL be called" }
                    device.disconnect()
                }
            }
            map = map - mac
            map
        }
    }
}
