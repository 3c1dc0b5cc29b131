/*
 * Sets the window title to a fixed product name and version, joined by a spaced dash.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.WindowController

internal fun updateLauncherTitle(windowController: WindowController) {
    val title = buildString {
        append("INpulse One")
        append(" - ")
        append("26.4.4")
    }
    windowController.updateTitle(title)
}
