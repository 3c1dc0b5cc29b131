/*
 * Moves the controlled window to its top-end corner by passing Alignment.TopEnd to the window
 * controller's position update.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.Alignment
import vet.inpulse.app.shared.window.WindowController

internal fun updateWindowPositionTopEnd(windowController: WindowController) {
    windowController.updateWindowPosition(Alignment.TopEnd)
}
