/*
 * Keeps devices keyed by MAC address in a state flow, so each hold or free swaps in a whole new
 * map rather than editing it in place. Freeing a device also disconnects it in the background.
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
import vet.inpulse.shared.log.LoggerInterface

class DevicesHolder {
  private val devices = MutableStateFlow(mapOf<String, Device>())
  private val logger: LoggerInterface = appLogModule.getLogger(this::class)
  /**
   * SupervisorJob keeps one failed disconnect from cancelling the scope's other disconnect jobs.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun getDeviceOrNull(mac: String): Device? = devices.value[mac]

  /**
   * A device whose MAC is already held replaces the earlier entry, and the earlier device is not
   * disconnected.
   */
  fun holdDevice(device: Device) {
    val mac = device.deviceInfo.macAddress
    devices.update { oldDevices ->
      oldDevices + (mac to device)
    }
  }

  fun free(mac: String) {
    logger.d { "free called for $mac" }

    devices.update { oldDevices ->
      val device = oldDevices[mac]

      // An unknown MAC leaves the map unchanged and launches nothing. A known one is disconnected
      // asynchronously, so free returns before disconnect finishes.
      if (device != null) {
        scope.launch {
          logger.d { "device.disconnect WILL be called" }
          device.disconnect()
        }
      }
      oldDevices - mac
    }
  }
}
