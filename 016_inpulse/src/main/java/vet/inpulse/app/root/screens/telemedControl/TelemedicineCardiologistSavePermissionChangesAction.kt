/*
 * Wraps saving permission changes as a callback that calls the view model on each invocation.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel

private fun TelemedicineCardiologistSavePermissionChangesAction(
    viewModel: TelemedicineCardiologistDetailViewModel,
): () -> Unit {
    return { viewModel.savePermissionChanges() }
}
