/*
 * Lets callers queue a device for Bluetooth conversion by invoking the emitter like a function.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.miroza.core.device.types.Device

internal class WifiDeviceEmitter(
  private val devicesToBeConvertedToBluetooth: MutableSharedFlow<Device>,
) {

  suspend operator fun invoke(device: Device) {
    // Whether this suspends depends on the shared flow's buffer setup.
    this.devicesToBeConvertedToBluetooth.emit(device)
  }
}
