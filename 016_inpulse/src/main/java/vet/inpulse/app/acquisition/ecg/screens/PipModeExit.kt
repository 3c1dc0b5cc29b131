/*
 * Leaves picture-in-picture mode once the device connection drops.
 */
package vet.inpulse.app.acquisition.ecg.screens

import androidx.compose.runtime.State
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.window.WindowController

internal fun exitPipModeIfDisconnected(
    isInPiPMode: Boolean,
    windowController: WindowController?,
    connectionState: State<DeviceConnectionState>
) {
    // Any state other than Connected triggers the exit; a null controller skips it.
    if (connectionState.value !is DeviceConnectionState.Connected && isInPiPMode) {
        windowController?.setPipMode(false)
    }
}
