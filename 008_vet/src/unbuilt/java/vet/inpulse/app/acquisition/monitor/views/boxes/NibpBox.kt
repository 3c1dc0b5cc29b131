/*
 * Renders a monitor tile for NIBP pressure readings in two forms, both wrapped in
 * MonitorAcquisitionBox and driven only by a NibpBoxState passed in, with no state of their own.
 * NibpBox puts a readings column beside a control column. The header row shows the unit label and
 * one status item, chosen from measurementState and automaticMode. Below it the latest and the
 * previous results are stacked. User actions go back to the caller through onToggleViewMode and
 * onMeasureButtonClicked. PiPNibpBox keeps only the latest result and exposes no callbacks.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.expand_chart
import zalnenex.app.generated.resources.nibp_button_mode_manual
import zalnenex.app.generated.resources.nibp_mmhg

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.nibp.views.NibpCurrentBloodPressureView
import vet.inpulse.core.acquisition.modules.NibpState

/**
 * The caller supplies textStyle, iconsSize and labelsSize, and each child reuses them. Labels copy
 * textStyle with lineHeight set to labelsSize, so the header row stays as tall as its font.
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
    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize
    ) {
        // The right column has no weight, so it is measured first. Weight 2f then gives this
        // column the space that remains.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(2f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(Res.string.nibp_mmhg),
                    fontSize = labelsSize,
                    style = textStyle.copy(lineHeight = labelsSize)
                )
                // Any state other than IDLE shows the live pressure instead of the schedule. A
                // null pressure is shown as "-" so the row keeps its layout while no value has
                // arrived.
                if (nibpBoxState.measurementState != NibpState.IDLE) {
                    NibpCurrentBloodPressureView(
                        currentMeasurement = nibpBoxState.measurementState,
                        pressure = nibpBoxState.pressure ?: "-",
                        iconsSize = iconsSize,
                        textSize = textStyle.copy(fontSize = labelsSize, lineHeight = labelsSize),
                        color = textStyle.color
                    )
                } else {
                    // When idle, only the two interval modes show a countdown. Manual mode shows a
                    // fixed label instead.
                    when (nibpBoxState.automaticMode) {
                        is NibpMode.FixedInterval, is NibpMode.SleepInterval -> AnimatedContent(
                            targetState = nibpBoxState.timeToNextMeasurement
                        ) {
                            nibpBoxTimeContent(iconsSize, textStyle, nibpBoxState, labelsSize)
                        }

                        is NibpMode.Manual -> {
                            Text(
                                text = stringResource(Res.string.nibp_button_mode_manual),
                                fontSize = labelsSize,
                                style = textStyle.copy(lineHeight = labelsSize)
                            )
                        }
                    }
                }
            }

            // The header row has no weight, so this box and the one below split the rest of the
            // height 0.6 to 0.4. For example, 100 dp left after the header gives 60 dp for the
            // latest result and 40 dp for the previous one.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.6f),
                contentAlignment = Alignment.BottomCenter
            ) {
                // StepBased auto-size with maxLines = 1 keeps the formatted result on one line by
                // stepping the font size to fit the box.
                BasicText(
                    text = nibpBoxState.latestResult.formatted(),
                    style = textStyle,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased()
                )
            }

            // Using 80% of the width together with the smaller weight gives the previous result
            // less room than the latest one, so its auto-sized text can come out smaller.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .weight(0.4f),
                contentAlignment = Alignment.TopCenter
            ) {
                BasicText(
                    text = nibpBoxState.oldResult.formatted(),
                    style = textStyle,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased()
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            AcquisitionBoxIcon(
                label = Res.string.expand_chart,
                iconsSize = iconsSize,
                onClick = onToggleViewMode,
                drawLabel = nibpBoxIconLabel(textStyle)
            )

            // The two equal-weight spacers share the free height evenly, which centres the
            // measurement control between the expand icon and the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // Keyed on measurementState, so the control animates whenever the measurement state
            // changes.
            AnimatedContent(
                targetState = nibpBoxState.measurementState,
            ) {
                nibpBoxMeasurementContent(iconsSize, onMeasureButtonClicked, textStyle)
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Compact variant that shows the latest result filling the whole tile, with no unit label, status,
 * history or buttons.
 */
@Composable
fun PiPNibpBox(
    modifier: Modifier = Modifier,
    nibpBoxState: NibpBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
) {
    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = nibpBoxState.latestResult.formatted(),
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased()
            )
        }
    }
}
