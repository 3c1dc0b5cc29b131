package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.shared.utils.icon
import vet.inpulse.core.models.model.KnownSpecies

// Species icon content, tinted with the color supplied by the enclosing button.
internal fun monitorTopRightButtonsIcon(
        species: KnownSpecies,
        iconSize: Dp
    ): @Composable (Color) -> Unit = { contentColor ->
            Icon(
                imageVector = species.icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = contentColor
            )
        }
