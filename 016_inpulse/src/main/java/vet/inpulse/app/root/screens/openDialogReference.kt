/*
 * Returns a bound reference that opens the given controller when invoked.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

fun openDialogReference(dialogController: DialogController): () -> Unit = dialogController::open
