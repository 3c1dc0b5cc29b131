/*
 * Wraps a DialogController as a no-argument function whose every call opens the dialog.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.shared.window.DialogController

internal class OpenDialogFunction(
    private val dialogController: DialogController,
) : () -> Unit {
    override fun invoke() {
        dialogController.open()
    }
}
