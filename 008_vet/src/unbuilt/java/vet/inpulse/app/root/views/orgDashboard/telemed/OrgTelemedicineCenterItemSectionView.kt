/*
 * Shows the organisation dashboard row for telemedicine centres. The row is a settings-style item
 * with a localised title and a 24 dp TV icon in its leading slot, and it forwards clicks to the
 * caller's callback.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine_centers
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

@Composable
internal fun OrgTelemedicineCenterItemSectionView(
    onOpenTelemedicineDetailRequest: () -> Unit
) {
    // hasNavigation is passed as false while onClick is still supplied, so the row keeps a click
    // target. The icon goes through leadingContent rather than an icon parameter.
    SettingsSectionItemView(
        title = stringResource(Res.string.telemedicine_centers).toAnnotatedString(),
        hasNavigation = false,
        onClick = onOpenTelemedicineDetailRequest,
        leadingContent = {
            Icon(
                imageVector = Icons.Default.Tv,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    )
}
