/*
 * Function value that opens the given DialogController each time it is invoked.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.shared.window.DialogController

internal class OpenDialogAction(
    private val dialogController: DialogController,
) : () -> Unit {
    override fun invoke() {
        dialogController.open()
    }
}
