/*
 * Sets the window title through the suspending window controller to one fixed string.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.WindowController

suspend fun updateWindowTitle(windowController: WindowController) {
    windowController.updateTitle(
        "INpulse One - 26.3.3"
    )
}
