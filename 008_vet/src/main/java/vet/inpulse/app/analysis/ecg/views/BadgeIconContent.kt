/*
 * Invokes the supplied icon lambda with the current animated colour, so the icon is drawn in that
 * tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

@Composable
internal fun BoxScope.BadgeIconContent(
    icon: @Composable (Color) -> Unit,
    colorAnimate: State<Color>
) {
    icon(colorAnimate.value)
}
