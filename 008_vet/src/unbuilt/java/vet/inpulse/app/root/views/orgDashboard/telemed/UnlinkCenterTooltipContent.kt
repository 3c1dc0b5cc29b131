/*
 * Decides how the unlink control for a telemedicine centre appears, based on the admin flag.
 * Admins get a working icon button that passes the centre's id to the callback. Everyone else gets
 * a tooltip saying only an admin can do this, wrapped around a disabled copy of the same button
 * built from UnlinkCenterButtonContent.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.only_admin_can_perform_this_action
import zalnenex.app.generated.resources.release
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Because it is declared on AnimatedContentScope, it can only be called where that scope is the
 * receiver, such as inside an AnimatedContent content block.
 */
@Composable
internal fun AnimatedContentScope.UnlinkCenterTooltipContent(
    telemedicineCenter: OrgTelemedicineCenter,
    isAdmin: Boolean,
    onUnlinkTelemedicineCenter: (centerId: Uuid) -> Unit
) {
    // Both branches show the same LinkOff icon and release description, so only the enabled state
    // and the tooltip differ between admins and others.
    if (isAdmin) {
        IconButton(
            onClick = { onUnlinkTelemedicineCenter(telemedicineCenter.id) }
        ) {
            Icon(
                imageVector = Icons.Default.LinkOff,
                contentDescription = stringResource(Res.string.release)
            )
        }
    } else InpTooltipView(
        text = stringResource(Res.string.only_admin_can_perform_this_action),
        content = UnlinkCenterButtonContent(
            telemedicineCenter = telemedicineCenter,
            onUnlinkTelemedicineCenter = onUnlinkTelemedicineCenter
        ),
    )
}
