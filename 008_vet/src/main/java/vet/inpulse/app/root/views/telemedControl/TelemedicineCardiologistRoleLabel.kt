/*
 * Turns a telemedicine center permission type into a localized role label that can be shown on
 * screen, reading the text from the generated string resources.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.role_admin
import zalnenex.app.generated.resources.role_user
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

@Composable
internal fun TelemedicineCardiologistRoleLabel(
    option: TelemedicineCenterUserPermissionType,
): String =
    when (option) {
        // Only ADMIN gets the admin label, and every other permission value falls back to the user
        // label.
        TelemedicineCenterUserPermissionType.ADMIN -> stringResource(Res.string.role_admin)
        else -> stringResource(Res.string.role_user)
    }
