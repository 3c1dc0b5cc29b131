/*
 * Holds one reusable composable lambda that draws the auto-mirrored back arrow icon. The object is
 * created once, so every caller gets the same lambda instance.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons for [AnestheticReportChartPreviewScreen].
 */
internal object ComposableSingletonsAnestheticReportChartPreviewScreen {
    /**
     * A null content description marks the arrow as decorative, so accessibility services give it
     * no spoken label of its own.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
