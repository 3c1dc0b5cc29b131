/*
 * Suspends the caller for five seconds when anyLegacyIncardioFound reports true for the found
 * devices and this service; otherwise it returns at once.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.miroza.core.device.types.Device

suspend fun DeviceLocatorServiceImpl.delayIfLegacyIncardioFound(
    cause: Throwable?,
    devicesFound: MutableSet<Device>
) {
    cause.let {
        if (
            anyLegacyIncardioFound(devicesFound, this)
        ) delay(5.seconds)
    }
}
