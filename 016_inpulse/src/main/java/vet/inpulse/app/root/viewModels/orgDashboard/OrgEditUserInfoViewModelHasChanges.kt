/*
 * Reports whether the draft permission differs from the user's stored permission; if either is
 * still null, it reports no change.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

internal fun hasChanges(
    initial: IncloudOrganizationUserDTO?,
    draft: OrganizationUserPermissionType?,
): Boolean {
    if (!(initial != null && draft != null)) {
        return false
    } else {
        return initial.permission != draft
    }
}
