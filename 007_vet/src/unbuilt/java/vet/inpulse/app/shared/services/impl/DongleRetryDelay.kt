/*
 * Used before a retry: it waits five seconds only when the locator service finds a legacy device
 * among the devices found so far, and otherwise returns at once.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class DongleRetryDelay(private val devicesFound: MutableSet<Device>) {
    suspend operator fun invoke(collector: FlowCollector<Device>, cause: Throwable) {
        if (DeviceLocatorServiceImpl.anyLegacyIncardioFound(devicesFound)) {
            delay(5.seconds)
        }
    }
}
