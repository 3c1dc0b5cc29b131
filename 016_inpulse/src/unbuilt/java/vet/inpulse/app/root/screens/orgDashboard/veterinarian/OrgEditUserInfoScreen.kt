/*
 * Turns each edit-user notification into display text by picking its string resource and resolving
 * that resource through the Compose resources library.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_edit_user_permission_not_allowed
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_user_last_admin
import zalnenex.app.generated.resources.permission_updated_successfully
import zalnenex.app.generated.resources.success_user_removed
import zalnenex.app.generated.resources.user_is_not_part_of_organization

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserNotification

// Maps a notification to its localized snackbar text.
internal suspend fun OrgEditUserNotification.getMessage(): String {
    // The when is an expression with no else branch, so it must cover every notification case; a
    // new case will not compile until a resource is mapped here.
    val resource = when (this) {
        OrgEditUserNotification.PermissionUpdatedSuccessfully -> Res.string.permission_updated_successfully
        OrgEditUserNotification.UserRemovedSuccessfully -> Res.string.success_user_removed
        OrgEditUserNotification.InvalidPermission -> Res.string.error_edit_user_permission_not_allowed
        OrgEditUserNotification.LastAdmin -> Res.string.error_user_last_admin
        OrgEditUserNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgEditUserNotification.UserNotInOrganization -> Res.string.user_is_not_part_of_organization
    }

    // getString suspends while it loads the text for the current locale, which is why this
    // function is itself suspend.
    return getString(resource)
}
