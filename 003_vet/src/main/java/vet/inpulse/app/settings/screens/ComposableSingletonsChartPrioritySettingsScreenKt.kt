/*
 * Stores one composable lambda that draws the auto-mirrored back arrow, kept as an object field so
 * the same instance is reused.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChartPrioritySettingsScreenKt {
    /**
     * With no content description, screen readers skip this arrow and rely on its surrounding
     * control.
     */
    internal val `lambda$1321798151`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null as String?
        )
    }
}
