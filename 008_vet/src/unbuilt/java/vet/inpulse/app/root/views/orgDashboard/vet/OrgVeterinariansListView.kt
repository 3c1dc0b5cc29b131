/*
 * Draws the edit control for one veterinarian row: with edit rights, an active button that hands
 * the veterinarian's userId to the caller, and otherwise a greyed-out button inside a tooltip
 * showing a localized message.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.only_admin_can_perform_this_action
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO

@Composable
fun AnimatedContentScope.VeterinarianEditAction(
    onEditUserRequest: (Uuid) -> Unit,
    veterinarian: IncloudOrganizationUserDTO,
    canEdit: Boolean
) {
    if (canEdit) {
        // The click lambda is remembered with onEditUserRequest and veterinarian as keys, so it is
        // rebuilt when either changes. userId.run(onEditUserRequest) amounts to
        // onEditUserRequest(userId).
        IconButton(
            onClick = remember(onEditUserRequest, veterinarian) {
                { veterinarian.userId.run(onEditUserRequest) }
            }
        ) {
            // A null contentDescription leaves this icon without a spoken label for accessibility
            // services.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null
            )
        }
    } else InpTooltipView(
        text = Res.string.only_admin_can_perform_this_action.run { stringResource(this) }
    ) {
        // Without edit rights the button is shown disabled, with a tooltip explaining why
        IconButton(
            onClick = remember(onEditUserRequest, veterinarian) {
                { veterinarian.userId.run(onEditUserRequest) }
            },
            enabled = false
        ) {
            // Because enabled is false, the remembered onClick never fires here. The VisibilityOff
            // icon marks the lack of access instead of OpenInNew.
            Icon(
                imageVector = Icons.Filled.VisibilityOff,
                contentDescription = null
            )
        }
    }

}
