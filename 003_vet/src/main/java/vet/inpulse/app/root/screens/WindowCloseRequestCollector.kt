/*
 * Forwards close requests to the window manager, acting only on true values and ignoring false
 * ones.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.window.WindowManager

internal class WindowCloseRequestCollector(
    private val windowManager: WindowManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(shouldClose: Boolean) {
        if (shouldClose) {
            windowManager.onCloseApplicationRequest()
        }
    }
}
