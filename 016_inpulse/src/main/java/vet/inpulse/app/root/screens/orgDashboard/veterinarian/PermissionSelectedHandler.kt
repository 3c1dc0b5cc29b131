/*
 * Wraps the edit-user view model as a function value, so a permission picker passes each chosen
 * permission straight to onPermissionSelected.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserInfoViewModel
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

internal class PermissionSelectedHandler(
    private val viewModel: OrgEditUserInfoViewModel,
) : (OrganizationUserPermissionType) -> Unit {
    override fun invoke(permission: OrganizationUserPermissionType) {
        viewModel.onPermissionSelected(permission)
    }
}
