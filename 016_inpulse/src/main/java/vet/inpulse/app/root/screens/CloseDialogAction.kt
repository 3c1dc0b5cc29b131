/*
 * Wraps a DialogController's close call as a reusable () -> Unit callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

/**
 * Closes the supplied dialog controller.
 */
internal class CloseDialogAction(private val dialog: DialogController) : () -> Unit {
    override fun invoke() {
        dialog.close()
    }
}
