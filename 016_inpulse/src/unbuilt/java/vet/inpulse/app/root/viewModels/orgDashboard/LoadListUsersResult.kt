/*
 * Loads the organization's users through the view model's api, sets the admin flag from the
 * caller's own entry, and returns the raw result so callers still see errors.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

private suspend fun OrgTelemedicineCenterDetailViewModel.loadListUsersResult(
    myId: String?,
): ApiResult2<GetOrganizationUsersResponse.Success, Unit> {
    val result = api.getListUsersOrganization(
        orgId,
    )

    // Failure leaves _isAdmin unchanged; on success ids are compared via toString, and with no
    // match me is null, so admin becomes false.
    result.success?.let { response ->
        val me = response.users.firstOrNull { it.userId.toString() == myId.toString() }
        // Only organization owners are treated as admins
        _isAdmin.update {
            me?.permission == OrganizationUserPermissionType.OWNER
        }
    }

    return result
}
