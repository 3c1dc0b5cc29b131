/*
 * Returns the controller's open method as a bound callback for later invocation.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.shared.window.DialogController

private fun openDialogFirst(dialogController: DialogController): () -> Unit {
    return dialogController::open
}
