/*
 * Renders an 18 dp species icon as a composable lambda. The constructor captures the species,
 * which may be null, and each invoke picks the vector from its speciesId and tints it with the
 * theme's onSurfaceVariant color.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.report_export_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.core.models.model.PatientSpecies

internal class PatientSpeciesIcon(
  private val selectedSpecies: PatientSpecies.FromDb?,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // A null selectedSpecies reaches getKnowableSpeciesIcon as a null id through the safe call, so
    // that function decides the icon for this case.
    Icon(
      imageVector = getKnowableSpeciesIcon(selectedSpecies?.speciesId),
      contentDescription = stringResource(Res.string.report_export_icon_description),
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
