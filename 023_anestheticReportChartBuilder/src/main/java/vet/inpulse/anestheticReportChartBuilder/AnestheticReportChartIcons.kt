/*
 * Supplies the composable icons the anesthetic report chart draws for monitor events, NIBP mean
 * marks, drug infusions and vitals. Each slot is a composable lambda that receives a size and a
 * Color. The nibpMean slot also receives the width of the track it is centred on. default() fills
 * every slot. Some slots use icon composables defined elsewhere in the package, and the rest use
 * the private Material-icon composables at the end of this file.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The slots are plain constructor values of a data class, so a caller can take default() and
 * replace single icons with copy(). In the infusion and vitals slots the Color parameter is named
 * contentDescription. It is passed on as the icon composable's second argument, and for
 * continuous_drug_infusion that argument becomes the tint.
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
    companion object {
        @Composable
        fun default(): AnestheticReportChartIcons {
            return AnestheticReportChartIcons(
                monitorEventSurgeryStart = { size: Dp, color: Color -> ContentCutIcon.Show(size, color) },
                monitorEventSurgeryEnd = { size: Dp, color: Color -> FlippedContentCutIcon(size, color) },
                monitorEventDeath = { size: Dp, color: Color -> monitor_event_death(size, color) },
                monitorEventCustomAndUnknown = { size: Dp, color: Color -> monitor_event_custom_and_unknown(size, color) },
                nibpMean = { size: Dp, color: Color, trackWidth: Dp -> nibp_mean(size, color, trackWidth) },

                drugInfusion = { size: Dp, contentDescription: Color -> ColorizeIcon(size, contentDescription) },
                continuousDrugInfusion = { size: Dp, contentDescription: Color -> continuous_drug_infusion(size, contentDescription) },

                // vitals
                temperature = { size: Dp, contentDescription: Color -> ThermostatIcon(size, contentDescription) },
                etco2 = { size: Dp, contentDescription: Color -> Co2Icon(size, contentDescription) },
                respRate = { size: Dp, contentDescription: Color -> LungsIcon(size, contentDescription) },
            )
        }
    }
}

// Default icons of the slots that have no icon file of their own in the module.

@Composable
private fun monitor_event_death(size: Dp, color: Color) {
    // A null contentDescription leaves the icon without an accessibility label. Modifier.size
    // makes the icon a size-by-size square tinted with color, and the other private icons below
    // follow the same pattern.
    Icon(
        imageVector = Icons.Default.HeartBroken,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = color
    )
}

@Composable
private fun monitor_event_custom_and_unknown(size: Dp, color: Color) {
    Icon(
        imageVector = Icons.Default.Flag,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = color
    )
}

// The mean mark is drawn across a vertical track as wide as the NIBP line, as it sits on the chart.
@Composable
private fun nibp_mean(size: Dp, color: Color, trackWidth: Dp) {
    // The outer Box fixes the mark at size by size and centres both children. For size 12.dp and
    // trackWidth 2.dp, a bar 2.dp wide and 12.dp tall runs through the middle of a 12.dp cross.
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(trackWidth)
                .fillMaxHeight()
                .background(color)
        )
        // This icon is placed after the bar inside the Box, so the cross is drawn on top of it in
        // the same color.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = color
        )
    }
}

@Composable
private fun continuous_drug_infusion(size: Dp, color: Color) {
    Icon(
        imageVector = Icons.Default.WaterDrop,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = color
    )
}
