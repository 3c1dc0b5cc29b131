/*
 * Returns a bound reference that closes the given controller when invoked.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

fun closeDialogReference(dialogController: DialogController): () -> Unit = dialogController::close
