/*
 * Holds the colors used to draw an anesthetic report chart. A composable factory fills it from the
 * current MaterialTheme color scheme, plus fixed colors for three traces. default() reads
 * MaterialTheme.colorScheme, so it must be called during composition.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each field colors one chart element or trace; the class is only a value holder.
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
    companion object {
        /**
         * Only hrv, nibp and spo2 get fixed colors (green, red, blue). gridLine,
         * monitorEventLineIndicator and continuousDrugInfusion share outlineVariant, and every
         * other field uses onBackground, so they follow the active theme.
         */
        @Composable
        fun default() = AnestheticReportChartColors(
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
            legend = MaterialTheme.colorScheme.onBackground,
        )
    }
}
