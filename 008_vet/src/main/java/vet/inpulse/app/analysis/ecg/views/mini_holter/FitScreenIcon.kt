/*
 * Draws the Material fit-screen icon in a tint chosen by the caller, with no content description.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object FitScreenIcon {
    @Composable
    operator fun invoke(color: Color) {
        Icon(
            imageVector = Icons.Default.FitScreen,
            contentDescription = null,
            tint = color
        )
    }
}
