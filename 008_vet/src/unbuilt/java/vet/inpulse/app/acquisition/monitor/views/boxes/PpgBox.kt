/*
 * Renders a pulse-oximetry readout inside a MonitorAcquisitionBox row: a narrow full-height
 * ProgressRect driven by state.percent, followed by the SpO2 and pulse values. PpgBox is the full
 * form. It adds captions, a status info icon, a view-mode button shown only in experimental mode,
 * and a calibrate button. PiPPpgBox is a compact form that keeps only the bar and the two bare
 * values. Neither composable holds state; the callbacks go straight to the buttons.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.sharp.Info
import androidx.compose.material.icons.sharp.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.calibrate
import zalnenex.app.generated.resources.pulse_bpm
import zalnenex.app.generated.resources.spo_two_percent
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.localAppFlags
import vet.inpulse.app.shared.views.ProgressRect
import vet.inpulse.app.theme.acquisitionColorsStyle

@Composable
fun PpgBox(
    modifier: Modifier = Modifier,
    state: PpgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    onCalibrateRequest: () -> Unit,
    onViewModeChanged: () -> Unit
) {
    // The two theme colors, ppg then nibp, are handed to ProgressRect as its gradient. They are
    // re-read from the current theme on each recomposition.
    val ppgGradientColors: List<Color> = listOf(
        acquisitionColorsStyle.current.ppg,
        acquisitionColorsStyle.current.nibp,
    )
    // Only experimentalMode is used here; it decides whether the view-mode button appears.
    val appFlags = localAppFlags.current

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        arrangement = Arrangement.spacedBy(16.dp),
    ) {
        ProgressRect(
            percent = state.percent,
            modifier = Modifier.width(12.dp).fillMaxHeight(),
            colors = ppgGradientColors,
            padding = PaddingValues(2.dp),
        )
        // The SpO2 and pulse columns both use weight(1f), so they split the space left after the
        // bar and the right-hand controls equally.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            label = stringResource(Res.string.spo_two_percent),
            value = state.spo2,
            columnModifier = Modifier.fillMaxHeight().weight(1f)
        )
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            label = stringResource(Res.string.pulse_bpm),
            value = state.pulse,
            columnModifier = Modifier.fillMaxHeight().weight(1f)
        )
        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.End
        ) {
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // The content is keyed on status, so any status change animates. OK shows nothing,
                // and every other status shows the same Info icon, so a change between two non-OK
                // statuses still runs a transition.
                AnimatedContent(
                    targetState = state.status,
                ) { status ->
                    if (status != PpgBoxState.Status.OK) {
                        Icon(
                            imageVector = Icons.Sharp.Info,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize)
                        )
                    }
                }
                // When experimentalMode turns off, the button animates out instead of disappearing
                // at once.
                AnimatedVisibility(visible = appFlags.experimentalMode) {
                    IconButton(onClick = onViewModeChanged) {
                        Icon(
                            imageVector = Icons.Sharp.Visibility,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize)
                        )
                    }
                }
            }
            // This spacer and the matching one after the calibrate button have equal weight.
            // Together they centre the button vertically in the height left below the icon row.
            Spacer(Modifier.weight(1f))
            AcquisitionBoxIcon(
                label = Res.string.calibrate,
                iconsSize = iconsSize,
                onClick = onCalibrateRequest,
            ) {
                // `it` is the text that AcquisitionBoxIcon passes to this slot. LineBreak.Heading
                // balances line lengths when the caption wraps, and StepBased auto-size shrinks
                // the font until the caption fits the space.
                val style = textStyle.copy(lineBreak = LineBreak.Heading)
                BasicText(it, style = style, autoSize = TextAutoSize.StepBased())
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Uses the same bar and value sizing as PpgBox but has no captions, status icon or buttons, so it
 * takes no callbacks or label size.
 */
@Composable
fun PiPPpgBox(
    modifier: Modifier = Modifier,
    state: PpgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
) {
    val ppgGradientColors: List<Color> = listOf(
        acquisitionColorsStyle.current.ppg,
        acquisitionColorsStyle.current.nibp,
    )

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
        arrangement = Arrangement.spacedBy(16.dp),
    ) {
        ProgressRect(
            percent = state.percent,
            modifier = Modifier.width(12.dp).fillMaxHeight(),
            colors = ppgGradientColors,
            padding = PaddingValues(2.dp),
        )
        // maxLines = 1 with step-based auto-size makes the font shrink until the value fits on one
        // line, so long values never wrap. An empty value still keeps its equal share of the
        // width.
        Box(Modifier.fillMaxHeight().weight(1f), contentAlignment = Alignment.Center) {
            BasicText(
                text = state.spo2,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
        Box(Modifier.fillMaxHeight().weight(1f), contentAlignment = Alignment.Center) {
            BasicText(
                text = state.pulse,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
    }
}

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
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Setting lineHeight to the label's own font size keeps the caption to exactly one
        // label-sized line, which leaves as much height as possible for the value.
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(lineHeight = labelsSize),
        )
        // In the column, weight(1f) gives the value box all the height left under the label. The
        // auto-sized text then scales to that box.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            BasicText(
                text = value,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
    }
}
