/*
 * Wraps opening the given dialog controller as a no-argument callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

private class OpenDialogAction6_12(
    private val controller: DialogController,
) : () -> Unit {
    override fun invoke() {
        controller.open()
    }
}
