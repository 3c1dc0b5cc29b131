/*
 * Holds a species and an icon size and draws that species' icon when invoked with a color. The
 * tint is supplied at call time, so the caller decides the color of the icon.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.core.models.model.KnownSpecies

private class MonitorTopRightButtonIcon(
    private val species: KnownSpecies,
    private val iconSize: Dp,
) {
    @Composable
    operator fun invoke(contentColor: Color) {
        // The null contentDescription marks the icon as decorative, so accessibility services do
        // not announce it.
        Icon(
            imageVector = species.getIcon(),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = contentColor,
        )
    }
}
