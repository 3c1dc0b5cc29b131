/*
 * Builds default MorphologyColors from the current theme, each at 30% alpha.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.theme.acquisitionColorsStyle

object MorphologyOverlayDefaults {
    /**
     * Reads composition locals, so it must be called from composable code; too-small uses bright
     * surface, ideal the ECG color, not-ideal the PPG color.
     */
    @Composable
    fun colors(
        tooSmall: Color = MaterialTheme.colorScheme.surfaceBright.copy(alpha = 0.3f),
        ideal: Color = acquisitionColorsStyle.current.ecg.copy(alpha = 0.3f),
        notIdeal: Color = acquisitionColorsStyle.current.ppg.copy(alpha = 0.3f),
    ): MorphologyColors = MorphologyColors(
        tooSmall = tooSmall,
        ideal = ideal,
        notIdeal = notIdeal,
    )
}
