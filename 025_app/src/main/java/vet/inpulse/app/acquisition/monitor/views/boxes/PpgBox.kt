/*
 * Draws a pulse-oximetry panel for the acquisition monitor from a PpgBoxState, showing
 * state.percent as a gradient bar and the SpO2 and pulse strings as large readings. PpgBox is the
 * full panel: labelled readings, a status icon chosen from state.status, an expand button shown
 * only in experimental mode, and a calibrate button, whose clicks go to the caller through the two
 * callbacks. PiPPpgBox shows the same bar and readings but has no labels, icons or callbacks. Both
 * lay out their children inside MonitorAcquisitionBox with 16 dp spacing and take their colors
 * from acquisitionColorsStyle.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Expand
import androidx.compose.material.icons.filled.LeakRemove
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cable_disconnected
import zalnenex.app.generated.resources.calibrate
import zalnenex.app.generated.resources.expand_chart
import zalnenex.app.generated.resources.pulse_bpm
import zalnenex.app.generated.resources.sensor_disconnected
import zalnenex.app.generated.resources.sensor_error
import zalnenex.app.generated.resources.spo_two_percent
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.ProgressRect
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgStatus

/**
 * Full panel, laid out left to right: a 12 dp progress bar, two equal-width reading columns, then
 * a column of icons.
 */
@Composable
fun PpgBox(
    modifier: Modifier = Modifier,
    state: PpgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    onCalibrateRequest: () -> Unit,
    onViewModeChanged: () -> Unit,
) {
    // The gradient goes from the ppg theme color to the nibp theme color, in that order, and is
    // passed unchanged to ProgressRect.
    val ppgGradientColors = listOf(acquisitionColorsStyle.current.ppg, acquisitionColorsStyle.current.nibp)
    // Read from the composition local, so a change to the flags recomposes this panel and shows or
    // hides the expand button.
    val appFlags = LocalAppFlags.current

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Passed straight to ProgressRect; any scaling or clamping belongs to ProgressRect or
        // PpgBoxState, not to this code.
        val percent = state.percent
        ProgressRect(
            progress = percent,
            modifier = Modifier
                .width(12.dp)
                .fillMaxHeight(),
            gradientColors = ppgGradientColors,
            barPadding = PaddingValues(2.dp),
        )

        // Both readings use weight(1f), so they split equally the width left after the 12 dp bar
        // and the icon column; the values arrive as preformatted strings.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            label = stringResource(Res.string.spo_two_percent),
            value = state.spo2
        )

        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            label = stringResource(Res.string.pulse_bpm),
            value = state.pulse,
        )

        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.End
        ) {
            Row {
                // AnimatedContent keyed on state.status animates whenever the status changes. Only
                // LEAD_OFF, CABLE_DISCONNECTED and SENSOR_ERROR map to an icon and text. Any other
                // status gives a null pair, so nothing is drawn and only the expand button can
                // appear in this row.
                AnimatedContent(state.status) { status ->
                    val (icon, text) = when (status) {
                        PpgStatus.LEAD_OFF -> Icons.Default.LeakRemove to stringResource(Res.string.sensor_disconnected)
                        PpgStatus.CABLE_DISCONNECTED -> Icons.Default.PowerOff to stringResource(Res.string.cable_disconnected)
                        PpgStatus.SENSOR_ERROR -> Icons.Default.SensorsOff to stringResource(Res.string.sensor_error)
                        else -> null to null
                    }
                    // The when branches always give both values or neither, but the destructured
                    // types are nullable, so both must be checked.
                    if (icon != null && text != null) {
                        // The tooltip and the icon's contentDescription share the same localized
                        // string.
                        InpTooltipView(contentDescription = text) {
                            Icon(
                                imageVector = icon,
                                contentDescription = text,
                                modifier = Modifier.size(iconsSize)
                            )
                        }
                    }
                }
                // This button is composed only while experimentalMode is true, and it animates in
                // and out when the flag changes.
                AnimatedVisibility(appFlags.experimentalMode) {
                    AcquisitionBoxIcon(
                        labelText = Res.string.expand_chart,
                        iconsSize = iconsSize,
                        onClick = onViewModeChanged
                    ) { size ->
                        Icon(
                            modifier = Modifier
                                .size(size)
                                .border(BorderStroke(1.dp, textStyle.color), CircleShape)
                                .padding(2.dp),
                            imageVector = Icons.Default.Expand,
                            contentDescription = null,
                            tint = textStyle.color
                        )
                    }
                }
            }

            // Together with the spacer at the end, this splits the leftover height equally, so the
            // calibrate button sits centered in the space below the icon row.
            Spacer(modifier = Modifier.weight(1f))

            // The size value comes from the AcquisitionBoxIcon lambda. The border is applied
            // before the padding, so the glyph sits 2 dp inside a 1 dp circular ring drawn in the
            // text color.
            AcquisitionBoxIcon(
                labelText = Res.string.calibrate,
                iconsSize = iconsSize,
                onClick = onCalibrateRequest,
            ) { size ->
                Icon(
                    modifier = Modifier
                        .size(size)
                        .border(BorderStroke(1.dp, textStyle.color), CircleShape)
                        .padding(2.dp),
                    imageVector = Icons.Default.Tune,
                    contentDescription = null,
                    tint = textStyle.color
                )
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Compact variant: no labels, icons or callbacks, just the bar and the two readings.
 */
@Composable
fun PiPPpgBox(
    modifier: Modifier = Modifier,
    state: PpgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp
) {
    // Uses the same two-color gradient as PpgBox, so both variants look alike.
    val ppgGradientColors = listOf(acquisitionColorsStyle.current.ppg, acquisitionColorsStyle.current.nibp)


    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        val percent = state.percent
        ProgressRect(
            progress = percent,
            modifier = Modifier
                .width(12.dp)
                .fillMaxHeight(),
            gradientColors = ppgGradientColors,
            barPadding = PaddingValues(2.dp),
        )

        // Each reading fills an equal weighted share of the width and is centered in it, which
        // gives auto-sizing a bounded box.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // StepBased auto-size steps the font down until the value fits on one line within this
            // box.
            BasicText(
                text = state.spo2,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }

        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = state.pulse,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
    }
}

/**
 * Shared by both readings in PpgBox. It stacks a fixed-size label above a value that shrinks to
 * fit the remaining height and the full width.
 */
@Composable
private fun LabelAndValueView(
    textStyle: TextStyle,
    labelsSize: TextUnit,
    columnModifier: Modifier,
    label: String,
    value: String,
) {
    Column(
        modifier = columnModifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label uses labelsSize rather than the font size of textStyle, so only the value text
        // scales with the box.
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(fontSize = labelsSize)
        )
        // weight(1f) gives this box all the height below the label, so the value auto-sizes
        // against that area and not against the whole column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = value,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
    }
}
