/*
 * Turns a details-screen notification into localized text. The when picks one string resource per
 * case, and getString resolves it, suspending while resources load. The when lists three cases and
 * has no else, so a new notification case fails to compile until it gets a resource here.
 */
package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.center_has_no_privileges
import zalnenex.app.generated.resources.error_deleting_image
import zalnenex.app.generated.resources.error_saving_image

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsNotification

internal suspend fun TelemedicineCenterDetailsNotification.getMessage(): String = getString(
    resource = when (this) {
        TelemedicineCenterDetailsNotification.FailedToDeleteLogo -> {
            Res.string.error_deleting_image
        }

        TelemedicineCenterDetailsNotification.FailedToSaveLogo -> {
            Res.string.error_saving_image
        }

        TelemedicineCenterDetailsNotification.NoPrivileges -> {
            Res.string.center_has_no_privileges
        }
    }
)
