/*
 * Picks the string resource that matches an invite notification and loads its localized text,
 * suspending while the resource is read.
 */
@file:JvmName("InviteCardiologistToTelemedicineScreenKt")

package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_invite_not_found
import zalnenex.app.generated.resources.error_invite_user_already_invited
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineNotification

internal suspend fun getMessage(
    notification: InviteCardiologistToTelemedicineNotification
): String {
    return getString(
        resource = when (notification) {
            InviteCardiologistToTelemedicineNotification.AlreadyInvited ->
                Res.string.error_invite_user_already_invited
            InviteCardiologistToTelemedicineNotification.InviteNotFound ->
                Res.string.error_invite_not_found
        }
    )
}
