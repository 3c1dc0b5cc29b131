/*
 * Wraps closing the given dialog controller as a reusable no-argument callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

private class CloseDialogAction12_3(
    private val controller: DialogController,
) : () -> Unit {
    override fun invoke() {
        controller.close()
    }
}
