/*
 * Forwards a boolean stream to the window manager, requesting application close on each true value
 * and ignoring false.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.window.WindowManager

private class WindowCloseCollector(private val windowManager : WindowManager) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            windowManager.onCloseApplicationRequest()
        }
    }
}
