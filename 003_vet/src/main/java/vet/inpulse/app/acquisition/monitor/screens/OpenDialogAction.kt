/*
 * Adapts a DialogController into a no-argument callback that opens its dialog each time it is
 * invoked.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.shared.window.DialogController

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class OpenDialogAction(
    private val dialogController: DialogController,
) : () -> Unit {
    override fun invoke() {
        dialogController.open()
    }
}
