/*
 * Turns the detail view model's permission-selection handler into a plain function, so callers
 * only pass the chosen permission type.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

private fun TelemedicineCardiologistPermissionSelectedHandler(
    viewModel: TelemedicineCardiologistDetailViewModel,
): (TelemedicineCenterUserPermissionType) -> Unit {
    return { permissionType -> viewModel.onPermissionSelected(permissionType) }
}
