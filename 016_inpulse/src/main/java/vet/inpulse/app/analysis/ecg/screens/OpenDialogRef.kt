/*
 * Wraps a DialogController so invoking this no-argument function opens its dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.shared.window.DialogController

internal class OpenDialogRef(
    private val controller: DialogController,
) : Function0<Unit> {
    override fun invoke() = controller.open()
}
