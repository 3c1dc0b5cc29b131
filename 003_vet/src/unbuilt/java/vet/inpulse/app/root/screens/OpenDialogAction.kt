/*
 * Returns this controller's open, bound to it, as a no-argument callback.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

internal fun DialogController.openDialogAction(): () -> Unit = ::open
