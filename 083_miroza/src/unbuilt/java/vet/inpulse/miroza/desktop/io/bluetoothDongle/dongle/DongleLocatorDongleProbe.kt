/*
 * Wraps one serial interface test as a suspend callable that returns the prepared Dongle or null.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo

// Runs the serial port test on the IO dispatcher.
internal class DongleLocatorDongleProbe(
    private val info: DeviceInterfaceInfo.Serial,
    private val locator: DongleLocator,
) {
    suspend operator fun invoke(): Dongle? {
        // Moves the test off the caller's thread, since jssc port I/O blocks.
        return withContext(Dispatchers.IO) {
            DongleLocatorSerialTest(info, locator).run()
        }
    }
}
