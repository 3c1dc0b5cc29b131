/*
 * Declares the operations shared code uses to control the window it runs in: closing, sizing,
 * title, position, orientation, picture-in-picture and close vetoing.
 */
package vet.inpulse.app.shared.window

import androidx.compose.ui.Alignment

interface WindowController {
    fun close()
    fun fullscreen()
    fun maximize()

    fun bringToFront()
    fun lockOrientation(orientation: LockedOrientation)
    fun unlockOrientation() = lockOrientation(LockedOrientation.UNLOCKED)
    fun updateTitle(newTitle: String)
    fun updateWindowPosition(alignment: Alignment)
    fun setPipMode(enabled: Boolean)

    val id: Int
    var closeHandler: () -> Boolean
}
