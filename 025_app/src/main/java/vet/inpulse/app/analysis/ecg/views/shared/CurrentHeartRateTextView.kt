/*
 * Renders a heart rate as one line of text, a localized label before it and "bpm" after it, over a
 * half-transparent surface-coloured backdrop with small rounded corners.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.mean_hr

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

@Composable
fun CurrentHeartRateTextView(
    modifier: Modifier = Modifier,
    currentHeartRateState: Int?
) {
    // The clip comes before the background so the fill takes the rounded shape. Because the
    // caller's modifier goes first through then, any padding or size it sets applies outside this
    // backdrop.
    val backgroundModifier = Modifier.clip(MaterialTheme.shapes.small)
        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
    Text(
        modifier = modifier.then(backgroundModifier),
        text = "${stringResource(Res.string.mean_hr)}: ${currentHeartRateState.formatAsStringOrDashIfNull()} bpm",
        style = MaterialTheme.typography.bodyMedium
    )
}
