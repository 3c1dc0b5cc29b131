/*
 * Links the experimental-mode preference to the device locator: collecting the preference flow
 * passes every value to useFakeDevice.
 */
package vet.inpulse.app

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle

suspend fun collectExperimentalMode(
    settings: AppPreferences,
    locator: DesktopDeviceLocatorService<Dongle, RemoteAddress, *, *>,
) {
    // collect suspends until the flow ends or the calling coroutine is cancelled, so this function
    // returns only then.
    settings.experimentalModeEnabled.collect(
        collector = DesktopExperimentalModeCollector(locator = locator)
    )
}
