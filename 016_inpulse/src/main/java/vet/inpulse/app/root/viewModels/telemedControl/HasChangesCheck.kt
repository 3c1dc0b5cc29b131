/*
 * Decides whether a drafted permission would change a cardiologist's access, taking the current
 * level from the admin flag.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

// True when the drafted permission differs from the cardiologist's current one.
internal class HasChangesCheck : suspend (IncloudCardiologistDTO?, TelemedicineCenterUserPermissionType?) -> Boolean {
    override suspend fun invoke(
        cardio: IncloudCardiologistDTO?,
        draft: TelemedicineCenterUserPermissionType?
    ): Boolean {
        // A missing cardiologist or draft reports no change.
        if (cardio == null || draft == null) return false
        // The admin flag maps to ADMIN or USER, so an admin with draft USER yields true.
        val currentPermission = if (cardio.isAdmin) {
            TelemedicineCenterUserPermissionType.ADMIN
        } else {
            TelemedicineCenterUserPermissionType.USER
        }
        return currentPermission != draft
    }
}
