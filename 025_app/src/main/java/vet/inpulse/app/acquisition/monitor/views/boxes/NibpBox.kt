/*
 * Draws the NIBP tile of the acquisition monitor in two forms: a full box with status, readings
 * and buttons, and a compact picture-in-picture box that shows only the latest reading. Both pass
 * the alert message and icon size to MonitorAcquisitionBox and read all displayed data from one
 * NibpBoxState, so the caller recomposes them by supplying a new state. In the full box a weighted
 * column of text sits beside a column of round icon buttons. The measure and cancel buttons share
 * one callback, so the caller must decide from the current measurement state what a click means.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Expand
import androidx.compose.material.icons.outlined.HourglassTop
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
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.expand_chart
import zalnenex.app.generated.resources.measure
import zalnenex.app.generated.resources.nibp_button_mode_manual
import zalnenex.app.generated.resources.nibp_mmhg

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.nibp.views.NibpCurrentBloodPressureView
import vet.inpulse.core.acquisition.modules.NibpState

/**
 * Full tile: textStyle sets font and colour for every text, icon tint and button border, while
 * labelsSize overrides only the small header texts. onToggleViewMode is fired by the expand icon,
 * and onMeasureButtonClicked by both the measure and cancel icons.
 */
@Composable
fun NibpBox(
    modifier: Modifier = Modifier,
    nibpBoxState: NibpBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    onToggleViewMode: () -> Unit,
    onMeasureButtonClicked: () -> Unit,
) {
    MonitorAcquisitionBox(modifier, alertMessage, iconsSize) {
        // The weight lets this column take the space left after the unweighted button column has
        // taken its natural width.
        Column(
            modifier = Modifier.fillMaxHeight()
                .weight(2f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // SpaceBetween pins the unit label to the left edge and the status content to the
            // right edge, with end padding keeping that content off the border.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(end = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.nibp_mmhg),
                    fontSize = labelsSize,
                    style = textStyle.copy(
                        lineHeight = labelsSize,
                    ),
                )
                // Any state other than IDLE counts as a measurement in progress and shows the live
                // pressure view. A null pressure is shown as "-", so the row never collapses while
                // waiting for the first value.
                if (nibpBoxState.measurementState != NibpState.IDLE) {
                    NibpCurrentBloodPressureView(
                        state = nibpBoxState.measurementState,
                        bloodPressure = nibpBoxState.pressure ?: "-",
                        iconsSize = iconsSize,
                        textStyle = textStyle.copy(
                            fontSize = labelsSize,
                            lineHeight = labelsSize,
                        ),
                        color = textStyle.color
                    )
                } else {
                    // When IDLE, the header depends on the automatic mode. Manual mode shows only
                    // a text label, and both interval modes show a countdown to the next automatic
                    // measurement.
                    when (nibpBoxState.automaticMode) {
                        is NibpMode.Manual -> {
                            Text(
                                text = stringResource(Res.string.nibp_button_mode_manual),
                                fontSize = labelsSize,
                                style = textStyle.copy(
                                    lineHeight = labelsSize,
                                ),
                            )
                        }

                        is NibpMode.FixedInterval, is NibpMode.SleepInterval -> {
                            // Each new countdown string starts an animated transition. A null
                            // value renders nothing, so the hourglass and text animate out instead
                            // of showing an empty placeholder.
                            AnimatedContent(
                                targetState = nibpBoxState.timeToNextMeasurement,
                            ) { timeToNextMeasurement ->
                                if (timeToNextMeasurement != null) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Outlined.HourglassTop,
                                            contentDescription = null,
                                            modifier = Modifier.size(iconsSize),
                                            tint = textStyle.color,
                                        )
                                        Text(
                                            text = nibpBoxState.timeToNextMeasurement ?: "-",
                                            fontSize = labelsSize,
                                            style = textStyle.copy(
                                                lineHeight = labelsSize,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The two result boxes split the height left below the header in a 0.6 to 0.4 ratio.
            // For example, 100dp left gives 60dp to the latest reading and 40dp to the older one.
            // Bottom and top alignment pull the two readings toward each other.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .weight(0.6f),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // StepBased auto-sizing picks the largest font, no bigger than the style's, that
                // keeps the formatted result on one line within this box.
                BasicText(
                    text = nibpBoxState.latestResult.formatted(),
                    style = textStyle,
                    autoSize = TextAutoSize.StepBased(),
                    maxLines = 1,
                )
            }
            // Only 80% of the width plus the smaller weight make the older result auto-size to
            // smaller text than the latest result.
            Box(
                modifier = Modifier.fillMaxWidth(0.8f)
                    .weight(0.4f),
                contentAlignment = Alignment.TopCenter,
            ) {
                BasicText(
                    text = nibpBoxState.oldResult.formatted(),
                    style = textStyle,
                    autoSize = TextAutoSize.StepBased(),
                    maxLines = 1,
                )
            }
        }
        // With no weight, this column is only as wide as its icons. End alignment keeps the icons
        // flush with the tile's right edge.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // The expand icon only reports the click. Switching the view is left to the caller.
            AcquisitionBoxIcon(
                labelText = Res.string.expand_chart,
                iconsSize = iconsSize,
                onClick = onToggleViewMode,
                icon = { size ->
                    Icon(
                        imageVector = Icons.Filled.Expand,
                        contentDescription = null,
                        modifier = Modifier.size(size)
                            .border(
                                border = BorderStroke(1.dp, textStyle.color),
                                shape = CircleShape,
                            )
                            .padding(2.dp),
                        tint = textStyle.color,
                    )
                }
            )
            // This spacer and the one after the measure/cancel button have equal weight, so that
            // button is centred vertically in the height left below the expand icon.
            Spacer(Modifier.weight(1f))
            // Keyed on the measurement state, so going from IDLE to any active state animates the
            // swap between measure and cancel. A change between two non-IDLE states also runs the
            // transition, even though the cancel icon looks the same.
            AnimatedContent(
                targetState = nibpBoxState.measurementState,
            ) { measurementState ->
                when (measurementState) {
                    NibpState.IDLE -> {
                        // Shown only in IDLE. A click here is meant to start a measurement.
                        AcquisitionBoxIcon(
                            labelText = Res.string.measure,
                            iconsSize = iconsSize,
                            onClick = onMeasureButtonClicked,
                            icon = { size ->
                                Icon(
                                    painter = painterResource(Res.drawable.earthquake),
                                    contentDescription = null,
                                    modifier = Modifier.size(size)
                                        .border(
                                            border = BorderStroke(1.dp, textStyle.color),
                                            shape = CircleShape,
                                        )
                                        .padding(2.dp),
                                    tint = textStyle.color,
                                )
                            }
                        )
                    }

                    else -> {
                        // Uses the same callback as the measure icon. The handler has to read the
                        // measurement state to know whether this click cancels rather than starts.
                        AcquisitionBoxIcon(
                            labelText = Res.string.cancel,
                            iconsSize = iconsSize,
                            onClick = onMeasureButtonClicked,
                            icon = { size ->
                                Icon(
                                    imageVector = Icons.Filled.Close,
                                    contentDescription = null,
                                    modifier = Modifier.size(size)
                                        .border(
                                            border = BorderStroke(1.dp, textStyle.color),
                                            shape = CircleShape,
                                        )
                                        .padding(2.dp),
                                    tint = textStyle.color,
                                )
                            }
                        )
                    }
                }
            }

            // Matches the spacer above the animated button, keeping the button centred.
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Compact tile for picture-in-picture. It has no callbacks, header or older result, so nothing in
 * it can be clicked. It shows only the latest formatted reading.
 */
@Composable
fun PiPNibpBox(
    modifier: Modifier = Modifier,
    nibpBoxState: NibpBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
) {
    MonitorAcquisitionBox(modifier, alertMessage, iconsSize) {
        // Filling the whole content area and centring gives the auto-sized text all the available
        // space to grow into.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Uses the same single-line step-based auto-sizing as the full box. In the small
            // window the text shrinks below the style's font size whenever the reading would not
            // fit on one line.
            BasicText(
                text = nibpBoxState.latestResult.formatted(),
                style = textStyle,
                autoSize = TextAutoSize.StepBased(),
                maxLines = 1,
            )
        }
    }
}
