/*
 * Draws a square icon of the given size, tinted with one color, whose painter is looked up from
 * the nullable species through getIcon.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.core.models.model.KnownSpecies

@Composable
internal fun EcgTopRightIcon(
    species: KnownSpecies?,
    iconSize: Dp,
    color: Color,
) {
    // With a null contentDescription, accessibility services treat the icon as decorative and
    // announce nothing.
    Icon(
        painter = species.getIcon(),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = color,
    )
}
