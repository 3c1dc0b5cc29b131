/*
 * Resets state for a new dongle search by emptying the shared found-devices set, so earlier
 * results don't carry over, and then logs a debug message.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class DongleSearchStart(
    private val devicesFound: MutableSet<Device>,
    private val service: DeviceLocatorServiceImpl,
) {
    suspend operator fun invoke(collector: FlowCollector<Device>) {
        devicesFound.clear()
        service.logger.d { "starting to locate all devices with BT-DONGLE" }
    }
}
