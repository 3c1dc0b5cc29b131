/*
 * Packages a dialog controller's open call as a bound no-argument function that a screen can hand
 * to a click handler.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.shared.window.DialogController

internal class OpenDialogReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, DialogController::class.java, "open", "open()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as DialogController).open()
    }

}
