/*
 * Wraps a DialogController's open call as a reusable () -> Unit callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

/**
 * Opens the supplied dialog controller.
 */
internal class OpenDialogAction(private val dialog: DialogController) : () -> Unit {
    override fun invoke() {
        dialog.open()
    }
}
