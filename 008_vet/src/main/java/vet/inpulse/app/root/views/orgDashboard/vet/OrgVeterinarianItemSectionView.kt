/*
 * Renders one tappable settings-style row that shows the localized veterinarians text with a
 * trailing right arrow, and passes taps straight to the caller's callback.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarians_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

@Composable
fun OrgVeterinarianItemSectionView(onOpenVeterinarianDetailRequest: () -> Unit) {
  // The arrow's null content description marks it as decorative, so screen readers announce only
  // the title.
  SettingsSectionItemView(
      title = stringResource(Res.string.veterinarians_text).toAnnotatedString(),
      onClick = onOpenVeterinarianDetailRequest,
      trailingIcon = {
          Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
      },
  )
}
