/*
 * Passes each Boolean a flow emits to the locator, turning its fake-device use on or off for that
 * value.
 */
package vet.inpulse.app

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle

internal class ExperimentalModeCollector(private val locator: DesktopDeviceLocatorService<Dongle, RemoteAddress, *, *>) :
    FlowCollector<Boolean> {
    /**
     * Runs once per emitted value, in emission order.
     */
    override suspend fun emit(value: Boolean) {
        locator.useFakeDevice(value)
    }
}
