/*
 * Wraps a DialogController as a no-argument function that calls open on it when invoked.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

internal class OpenDialogAction(
    private val receiver: DialogController,
) : () -> Unit {
    override fun invoke() {
        receiver.open()
    }
}
