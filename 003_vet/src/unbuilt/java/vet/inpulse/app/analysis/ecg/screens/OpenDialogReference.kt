/*
 * Turns a dialog controller into a no-argument callable whose invocation calls open on it, so
 * opening the dialog can be attached to a click handler.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.shared.window.DialogController

// Bound reference to DialogController.open
internal class OpenDialogReference(
    receiver: DialogController
) : FunctionReferenceImpl(
    0,
    receiver,
    DialogController::class.java,
    "open",
    "open()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as DialogController).open()
    }
}
