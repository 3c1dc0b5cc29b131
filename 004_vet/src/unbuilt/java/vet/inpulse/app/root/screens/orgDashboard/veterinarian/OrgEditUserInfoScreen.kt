/*
 * Maps each edit-user notification to its localized message text, which it loads through the
 * Compose resources getString call.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_edit_user_permission_not_allowed
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_user_last_admin
import zalnenex.app.generated.resources.org_permission_updated_successfully
import zalnenex.app.generated.resources.org_user_removed_successfully
import zalnenex.app.generated.resources.user_is_not_part_of_organization
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserNotification

/**
 * It suspends because getString loads the string asynchronously, so callers such as the snackbar
 * collector must call it from a coroutine. The when has no else branch, so as an expression it
 * compiles only while these six branches cover every value. A new notification kind needs its own
 * string mapping here.
 */
internal suspend fun OrgEditUserNotification.getMessage(): String = when (this) {
    OrgEditUserNotification.PermissionUpdatedSuccessfully -> getString(Res.string.org_permission_updated_successfully)
    OrgEditUserNotification.UserRemovedSuccessfully -> getString(Res.string.org_user_removed_successfully)
    OrgEditUserNotification.InvalidPermission -> getString(Res.string.error_edit_user_permission_not_allowed)
    OrgEditUserNotification.LastAdmin -> getString(Res.string.error_user_last_admin)
    OrgEditUserNotification.OrganizationNotFound -> getString(Res.string.error_org_not_found)
    OrgEditUserNotification.UserNotInOrganization -> getString(Res.string.user_is_not_part_of_organization)
}
