package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Icon slots for the anesthetic report chart, each a composable drawn at a given size and color.
 * The parameter named contentDescription carries a Color, and implementations receive it as the
 * tint.
 */
data class AnestheticReportChartIcons(
    val monitorEventSurgeryStart: @Composable (size: Dp, color: Color) -> Unit,
    val monitorEventSurgeryEnd: @Composable (size: Dp, color: Color) -> Unit,
    val monitorEventDeath: @Composable (size: Dp, color: Color) -> Unit,
    val monitorEventCustomAndUnknown: @Composable (size: Dp, color: Color) -> Unit,
    val nibpMean: @Composable (size: Dp, color: Color, trackWidth: Dp) -> Unit,

    val drugInfusion: @Composable (size: Dp, contentDescription: Color) -> Unit,
    val continuousDrugInfusion: @Composable (size: Dp, contentDescription: Color) -> Unit,

    // vitals
    val temperature: @Composable (size: Dp, contentDescription: Color) -> Unit,
    val etco2: @Composable (size: Dp, contentDescription: Color) -> Unit,
    val respRate: @Composable (size: Dp, contentDescription: Color) -> Unit,
) {
    /**
     * Holds default() so callers can use the built-in icon set or supply their own lambdas for
     * individual slots.
     */
    companion object {
        @Composable
        fun default(): AnestheticReportChartIcons {
            // Each lambda forwards its arguments unchanged to the matching icon composable.
            // nibpMean alone also passes trackWidth.
            return AnestheticReportChartIcons(
                monitorEventSurgeryStart = { size: Dp, color: Color -> monitor_event_surgery_start(size, color) },
                monitorEventSurgeryEnd = { size: Dp, color: Color -> monitor_event_surgery_end(size, color) },
                monitorEventDeath = { size: Dp, color: Color -> monitor_event_death(size, color) },
                monitorEventCustomAndUnknown = { size: Dp, color: Color -> monitor_event_custom_and_unknown(size, color) },
                nibpMean = { size: Dp, color: Color, trackWidth: Dp -> nibp_mean(size, color, trackWidth) },

                drugInfusion = { size: Dp, contentDescription: Color -> drug_infusion(size, contentDescription) },
                continuousDrugInfusion = { size: Dp, contentDescription: Color -> continuous_drug_infusion(size, contentDescription) },

                // vitals
                temperature = { size: Dp, contentDescription: Color -> temperature(size, contentDescription) },
                etco2 = { size: Dp, contentDescription: Color -> etco2(size, contentDescription) },
                respRate = { size: Dp, contentDescription: Color -> resp_rate(size, contentDescription) },
            )
        }
    }
}
