/*
 * Passes each Boolean it receives to the locator's fake-device switch, so that a collected flow
 * can turn fake devices on or off.
 */
package vet.inpulse.app

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle

class DesktopExperimentalModeCollector(
    private val locator: DesktopDeviceLocatorService<Dongle, RemoteAddress, *, *>,
) : FlowCollector<Boolean> {

    /**
     * Each emission calls useFakeDevice, even when the same value arrives twice.
     */
    override suspend fun emit(value: Boolean) {
        locator.useFakeDevice(value)
    }
}
