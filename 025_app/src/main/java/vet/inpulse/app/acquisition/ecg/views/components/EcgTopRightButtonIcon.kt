/*
 * Draws a species icon at a fixed size, tinted with whatever colour the caller passes when it
 * invokes the instance, so a button can supply its own content colour.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import vet.inpulse.app.shared.utils.icon
import vet.inpulse.core.models.model.KnownSpecies

internal class EcgTopRightButtonIcon(private val species: KnownSpecies, private val iconSize: Dp) {
    @Composable
    operator fun invoke(contentColor: Color) {
        // A null contentDescription marks the icon as decorative, so it gives accessibility
        // services no label of its own.
        Icon(
            imageVector = species.icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = contentColor,
        )
    }
}
