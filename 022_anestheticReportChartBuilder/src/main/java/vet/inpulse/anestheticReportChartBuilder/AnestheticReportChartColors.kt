package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color configuration for the anesthetic report chart.
 *
 * Contains colors for all monitored vital signs, chart elements,
 * and UI components.
 *
 * @property gridLine Color for chart grid lines
 * @property monitorEventIcon Color for event icons on chart
 * @property monitorEventLineIndicator Color for event vertical lines
 * @property hrv Heart Rate/ECG wave color
 * @property nibp Non-Invasive Blood Pressure color
 * @property spo2 Pulse Oximetry color
 * @property drugInfusion Drug infusion markers color
 * @property continuousDrugInfusion Drug infusion range color
 * @property temperature Temperature measurements color
 * @property etco2 End-tidal CO2 color
 * @property respRate Respiratory Rate color
 * @property legend Text color for legends and labels
 */
data class AnestheticReportChartColors(
    val gridLine: Color,
    val monitorEventIcon: Color,
    val monitorEventLineIndicator: Color,
    val hrv: Color,
    val nibp: Color,
    val spo2: Color,
    val drugInfusion: Color,
    val continuousDrugInfusion: Color,
    val temperature: Color,
    val etco2: Color,
    val respRate: Color,
    val legend: Color,
) {
    /**
     * The vital-sign colors hrv, nibp and spo2 are fixed Color constants and stay the same in
     * light and dark themes; every other entry follows the active color scheme.
     */
    companion object {
        /**
         * Creates a color configuration with default values.
         *
         * Uses MaterialTheme colors for the theme-dependent entries.
         *
         * @return Color configuration instance
         */
        @Composable
        fun default(): AnestheticReportChartColors {
            // MaterialTheme.colorScheme is read at call time, so this must run inside a
            // composition under the theme; a theme change yields a new instance. Gridlines, the
            // event line indicator and the continuous infusion range share outlineVariant, while
            // text-like entries use onBackground.
            return AnestheticReportChartColors(
                gridLine = MaterialTheme.colorScheme.outlineVariant,
                monitorEventIcon = MaterialTheme.colorScheme.onBackground,
                monitorEventLineIndicator = MaterialTheme.colorScheme.outlineVariant,
                hrv = Color.Green,
                nibp = Color.Red,
                spo2 = Color.Blue,
                drugInfusion = MaterialTheme.colorScheme.onBackground,
                continuousDrugInfusion = MaterialTheme.colorScheme.outlineVariant,
                temperature = MaterialTheme.colorScheme.onBackground,
                etco2 = MaterialTheme.colorScheme.onBackground,
                respRate = MaterialTheme.colorScheme.onBackground,
                legend = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}
