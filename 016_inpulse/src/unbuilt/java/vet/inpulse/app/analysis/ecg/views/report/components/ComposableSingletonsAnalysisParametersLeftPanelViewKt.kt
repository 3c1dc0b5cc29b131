/*
 * Holds two fixed composable lambdas that each draw an 18 dp icon with no content description, so
 * screen readers skip them. They are built once with the object, hold no state and can be reused
 * across compositions.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Silences the function-name lint check raised by the backtick-quoted names.
 */
@Suppress("FunctionName")
internal object `ComposableSingletons$AnalysisParametersLeftPanelViewKt` {
    // Settings icon drawn with the surrounding content color
    internal val `lambda$957887940`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
    /**
     * Add-box icon tinted with the theme's primary color, read at composition so it follows theme
     * changes.
     */
    internal val `lambda$2094181062`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddBox,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
