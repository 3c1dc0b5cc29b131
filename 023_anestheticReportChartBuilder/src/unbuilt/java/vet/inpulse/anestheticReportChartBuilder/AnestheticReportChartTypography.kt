/*
 * Holds the text style for each kind of text drawn on an anesthetic report chart, with defaults
 * taken from the current Material 3 typography.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * Being a data class, a caller can keep most defaults and replace single styles with copy, such as
 * default().copy(legend = ...).
 */
data class AnestheticReportChartTypography(
    val label: TextStyle,
    val monitorEventIndicator: TextStyle,
    val spo2: TextStyle,
    val drugInfusionIndicator: TextStyle,
    val drugAmount: TextStyle,
    val temperatureIndicator: TextStyle,
    val extraValue: TextStyle,
    val legend: TextStyle,
    val monitorEvent: TextStyle,
) {
    companion object {
        /**
         * It reads MaterialTheme.typography, so it must run inside composition and picks up the
         * nearest enclosing theme. Indicators and SpO2 get labelSmall, and the other text gets
         * bodySmall.
         */
        @Composable
        fun default() = AnestheticReportChartTypography(
            label = MaterialTheme.typography.bodySmall,
            monitorEventIndicator = MaterialTheme.typography.labelSmall,
            spo2 = MaterialTheme.typography.labelSmall,
            drugInfusionIndicator = MaterialTheme.typography.labelSmall,
            drugAmount = MaterialTheme.typography.bodySmall,
            temperatureIndicator = MaterialTheme.typography.labelSmall,
            extraValue = MaterialTheme.typography.bodySmall,
            legend = MaterialTheme.typography.bodySmall,
            monitorEvent = MaterialTheme.typography.bodySmall,
        )
    }
}
