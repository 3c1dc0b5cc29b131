package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.core.models.model.KnownSpecies

// The supplied color is ignored; the icon keeps the default tint
internal fun NibpTopBarViewSpeciesIcon(
    species: KnownSpecies,
    iconSize: Dp,
): @Composable (Color) -> Unit = {
    Icon(
        painter = species.getIcon(),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}
