/*
 * Wraps a straighten (ruler) icon in an object that is called like a function with a tint color.
 * It keeps no state, and every call draws the icon without an accessibility label.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("ktlint")
internal object `ComposableSingletons$ParallelAnalysisViewKt$lambda$636736125$1` {
    // Tab icon, tinted with the color chosen by the caller
    @Composable
    operator fun invoke(color: Color) {
        Icon(
            imageVector = Icons.Default.Straighten,
            contentDescription = null,
            tint = color,
        )
    }
}
