/*
 * Renders an hourglass icon beside the time left until the next measurement, taking an
 * animated-content scope and target value so it can serve as an AnimatedContent body. Icon size,
 * text style and font size are fixed at construction, while the text is read from the shared box
 * state each time this runs.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState

class NibpBoxTimeLabel(
    private val iconsSize: Dp,
    private val textStyle: TextStyle,
    private val nibpBoxState: NibpBoxState,
    private val labelsSize: TextUnit
) {
    
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, targetState: String?) {
        // Shows the time to the next measurement; nothing while there is no target state
        if (targetState != null) {
            // The 4.dp gap and vertical centring keep icon and text on one midline whatever their
            // sizes.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
            ) {
                Icon(
                    imageVector = Icons.Outlined.HourglassTop,
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                    tint = textStyle.color
                )
                // A null time shows as a dash; setting the line height to the font size keeps the
                // row no taller than the glyphs, so 12.sp text gets a 12.sp line.
                Text(
                    text = nibpBoxState.timeToNextMeasurement ?: "-",
                    fontSize = labelsSize,
                    style = textStyle.copy(lineHeight = labelsSize)
                )
            }
        }
    }
}
