/*
 * Shows the telemedicine centers entry as a settings-style row whose click goes to the caller's
 * callback.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine_centers
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

@Composable
fun OrgTelemedicineCenterItemSectionView(
    onOpenTelemedicineDetailRequest: () -> Unit
) {
    // The empty trailingIcon lambda leaves that slot blank, and the title string is turned into an
    // AnnotatedString for the row.
    SettingsSectionItemView(
        title = stringResource(Res.string.telemedicine_centers).toAnnotatedString(),
        onClick = onOpenTelemedicineDetailRequest,
        trailingIcon = { },
    )
}
