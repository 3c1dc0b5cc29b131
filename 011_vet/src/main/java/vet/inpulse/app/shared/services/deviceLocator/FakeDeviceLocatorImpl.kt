/*
 * Turns an on/off flag into a stream of fake device lists. While the flag is on, each list holds
 * one virtual inmonitorV2 device stamped with the current epoch milliseconds; otherwise the list
 * is empty. Collecting the flow keeps it open, and it emits again on each flag change.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface
import kotlin.time.Clock

class FakeDeviceLocatorImpl : FakeDeviceLocator {
    override val useFakeDevice = MutableStateFlow<Boolean>(false)
    private val logger: LoggerInterface = mirozaLogModule.getLogger(tag = "FakeDeviceLocator")

    /**
     * A state flow skips equal values, so setting the same flag twice emits nothing new.
     */
    override fun useFakeDevice(use: Boolean) = useFakeDevice.update { use }
    override fun prepareFakeDeviceLocating(): Flow<List<DeviceAndTime>> = flow {
        emit(emptyList())
        // An empty list goes out first, before the fake device flag is collected.

        useFakeDevice.collect { useFake ->
            val fakeDevices = if (useFake) listOf(DeviceAndTime(VirtualDevices.inmonitorV2(),
                Clock.System.now().toEpochMilliseconds()))
                else emptyList()
            logger.d { "Emitting fake devices: $fakeDevices" }

            // The timestamp is read on each change, so turning the flag on again gives a fresh
            // time.
            emit(fakeDevices)
        }
    }
}
