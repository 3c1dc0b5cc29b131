/*
 * Builds a RemoteAddress from the uppercased MAC and discards it. For example, "aa:bb" becomes
 * "AA:BB". Any exception is logged through the service's logger and not rethrown.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

private class SaveLastDeviceBlock(
  private val macAddress: String,
  private val service: DeviceLocatorServiceImpl
) {
  suspend operator fun invoke() {
    try {
      RemoteAddress(macAddress.uppercase())
    } catch (ex: Exception) {
      service.logger.e(ex) { "Failed to save device mac due to ${ex.message}" }
    }
  }

}
