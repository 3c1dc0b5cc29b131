/*
 * Exposes a DialogController as a () -> Unit value; invoking it forwards directly to the
 * controller's open method.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.shared.window.DialogController

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class OpenDialogAction4(
    private val dialogController: DialogController,
) : () -> Unit {
    override fun invoke() {
        dialogController.open()
    }
}
