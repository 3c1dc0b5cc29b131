/*
 * Draws an icon-only unlink button for one telemedicine centre as an object that can fill another
 * view's content slot, as the non-admin tooltip in this package does.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.release
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource

internal class UnlinkCenterButtonContent(
    private val telemedicineCenter: OrgTelemedicineCenter,
    private val onUnlinkTelemedicineCenter: (centerId: Uuid) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button is disabled, so this lambda, which would pass the stored centre's id, does
        // not run on a click.
        IconButton(
            onClick = { onUnlinkTelemedicineCenter(telemedicineCenter.id) },
            enabled = false
        ) {
            // With no visible text on the button, the release string serves as the icon's
            // accessible description.
            Icon(
                imageVector = Icons.Default.LinkOff,
                contentDescription = stringResource(Res.string.release)
            )
        }
    }
}
