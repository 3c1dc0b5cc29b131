/*
 * Turns off picture-in-picture mode once the device is not connected.
 */
package vet.inpulse.app.acquisition.nibp.screens

import androidx.compose.runtime.State
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.window.WindowController

internal fun updatePipMode(
    isInPiPMode: Boolean,
    windowController: WindowController?,
    connectionState: State<DeviceConnectionState>,
) {
    if (connectionState.value !is DeviceConnectionState.Connected) {
        if (isInPiPMode) {
            // A null controller makes this a no-op; this function only ever turns PiP off, never
            // on.
            windowController?.setPipMode(false)
        }
    }
}
