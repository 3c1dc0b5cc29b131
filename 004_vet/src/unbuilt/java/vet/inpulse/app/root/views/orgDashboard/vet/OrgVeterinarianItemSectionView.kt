/*
 * Renders one settings-style row labelled with the localized veterinarians text and a person icon,
 * and sends taps to a callback supplied by the caller.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarians_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * The callback is passed straight through as onClick, so the caller decides what the tap opens;
 * the row keeps no state of its own.
 */
@Composable
fun OrgVeterinarianItemSectionView(
    onOpenVeterinarianDetailRequest: () -> Unit
) {
    // The icon's content description is null, so accessibility services treat it as decorative and
    // rely on the label text.
    SettingsSectionItemView(
        label = stringResource(Res.string.veterinarians_text).toAnnotatedString(),
        onClick = onOpenVeterinarianDetailRequest,
        icon = {
            Icon(Icons.Default.Person, contentDescription = null)
        }
    )
}
