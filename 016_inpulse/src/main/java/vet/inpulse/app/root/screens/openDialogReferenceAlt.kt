/*
 * Gives the same result as openDialogReference: a bound reference to the controller's open.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

fun openDialogReferenceAlt(dialogController: DialogController): () -> Unit = dialogController::open
