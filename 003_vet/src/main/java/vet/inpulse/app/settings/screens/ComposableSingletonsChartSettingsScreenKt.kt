/*
 * Provides a single shared composable that draws a back-arrow icon, held in an object so it is
 * created only once.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChartSettingsScreenKt {
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and its null description
     * leaves it unlabelled.
     */
    internal val `lambda$-375206257`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null as String?
        )
    }
}
