/*
 * Keeps the locator's fake-device mode in step with the experimental-mode preference by collecting
 * that setting into an ExperimentalModeCollector.
 */
package vet.inpulse.app

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle

internal class ExperimentalModeObserver(
    private val settings: AppPreferences,
    private val locator: DesktopDeviceLocatorService<Dongle, RemoteAddress, *, *>
) {
    // The preference is a StateFlow, so collecting it never completes.
    suspend fun run() {
        // The caller stays suspended while collection runs, so call this from its own coroutine;
        // cancelling it stops the updates.
        settings.experimentalModeEnabled
            .collect(ExperimentalModeCollector(locator))
    }
}
