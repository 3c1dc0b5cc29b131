/*
 * Defines one stored composable lambda that draws a back-arrow icon.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The null content description makes Compose treat the icon as decorative, so accessibility
 * services skip it.
 */
internal val anestheticReportChartPreviewBackIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
