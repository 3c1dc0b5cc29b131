/*
 * Shows one text line with the current heart rate followed by "bpm", on a half-transparent
 * surface-colour background clipped to the theme's small shape. A null rate is not printed as a
 * number; it goes through formatAsStringOrDashIfNull instead.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.mean_hr
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

@Composable
fun CurrentHeartRateTextView(
    modifier: Modifier = Modifier,
    currentHeartRateState: Int?,
) {
    // Clip comes before background in the modifier chain, so the background fills only the clipped
    // shape and not the full rectangle.
    Text(
        text = "${stringResource(Res.string.mean_hr)}: ${currentHeartRateState.formatAsStringOrDashIfNull()} bpm",
        modifier = modifier.clip(shape = MaterialTheme.shapes.small)
            .background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)),
        style = MaterialTheme.typography.bodyMedium,
    )
}
