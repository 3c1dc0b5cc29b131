/*
 * Turns picture-in-picture off when the window is in that mode and the device connection state is
 * anything other than Connected, read at call time.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.runtime.State
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.window.WindowController

// Update PiP mode based on connection state
private suspend fun exitPipModeWhenDisconnected(
    isInPiPMode: Boolean,
    windowController: WindowController?,
    connectionStateDelegate: State<DeviceConnectionState>,
) {
    if (connectionStateDelegate.value !is DeviceConnectionState.Connected &&
        isInPiPMode
    ) {
        // A null controller skips the call, leaving the mode unchanged.
        windowController?.setPipMode(false)
    }
}
