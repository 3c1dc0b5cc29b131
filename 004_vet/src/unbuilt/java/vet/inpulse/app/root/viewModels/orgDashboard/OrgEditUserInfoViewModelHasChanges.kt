package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianUiModel
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

// True when a draft permission exists and differs from the vet's current one.
internal fun orgEditUserInfoViewModelHasChanges(
    vet: OrgVeterinarianUiModel,
    draft: OrganizationUserPermissionType?,
): Boolean {
    // No draft means nothing was picked yet, which counts as unchanged even if the vet is admin.
    if (draft == null) return false
    // Admin maps to OWNER and all other vets to USER, so a draft of any other permission type
    // always reports a change.
    val currentPermission = if (vet.isAdmin()) {
        OrganizationUserPermissionType.OWNER
    } else {
        OrganizationUserPermissionType.USER
    }
    return currentPermission != draft
}
