/*
 * Wraps a DialogController's open call as a () -> Unit callback, exactly as OpenDialogAction does.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

/**
 * Opens the supplied dialog controller.
 */
internal class OpenDialogAction2(private val dialog: DialogController) : () -> Unit {
    override fun invoke() {
        dialog.open()
    }
}
