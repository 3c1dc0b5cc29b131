/*
 * Returns this controller's close, bound to it, as a no-argument callback.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.DialogController

internal fun DialogController.closeOtherDialogAction(): () -> Unit = ::close
