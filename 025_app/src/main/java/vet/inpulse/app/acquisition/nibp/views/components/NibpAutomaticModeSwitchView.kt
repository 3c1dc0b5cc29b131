/*
 * Renders a control that switches a measuring mode between manual and automatic, and picks a
 * one-line or stacked layout from the width available. The public composable works out whether the
 * mode is automatic and which interval to offer. It passes both, with the caller's callback, to a
 * private helper that draws the title, the two captions and the switch. The component keeps no
 * mode state of its own: toggling only calls the callback, and the switch changes position once
 * the caller recomposes it with the new mode.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.auto_mode_info_message
import zalnenex.app.generated.resources.measuring_mode_auto_or_manual
import zalnenex.app.generated.resources.nibp_acquisition_mode
import zalnenex.app.generated.resources.nibp_button_mode_automatic
import zalnenex.app.generated.resources.nibp_button_mode_manual
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.views.InpTooltipView

@Composable
fun NibpAutomaticModeSwitchView(
    modifier: Modifier = Modifier,
    mode: NibpMode,
    onConfigurationChanged: (
        mode: NibpMode
    ) -> Unit
) {
    // Both FixedInterval and SleepInterval count as automatic, so the switch shows checked for
    // either.
    val isAuto = mode != NibpMode.Manual
    // Holds the last maximum width seen by the constraints scope, read by both visibility checks
    // to choose a layout.
    var dialogWidth by remember { mutableStateOf(0.dp) }
    // The switch builds a FixedInterval only when the current mode is Manual, so the interval a
    // new mode receives is this 2-minute default. A SleepInterval of 5 minutes yields 5 minutes
    // here, but toggling from it produces Manual instead.
    var initialInterval = when (mode) {
        is NibpMode.FixedInterval -> {
            mode.interval
        }

        is NibpMode.SleepInterval -> {
            mode.interval
        }

        // Default interval offered when switching from manual to automatic
        is NibpMode.Manual -> {
            2.toDuration(DurationUnit.MINUTES)
        }
    }
    BoxWithConstraints {
        // Copies the incoming maximum width into state each time this scope composes, so the
        // checks below compare against the current width.
        dialogWidth = this.maxWidth

        Box(
            modifier = modifier, contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Wide layout: label and switch on one line
                AnimatedVisibility(
                    visible = dialogWidth >= 580.dp
                ) {
                    // The two conditions split at 580 dp, so one variant is shown at rest: 600 dp
                    // shows this row, while 579 dp shows the column below.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // SpaceBetween pushes the title to the start edge and the switch row to
                        // the end edge.
                        SelectorContent(isAuto, onConfigurationChanged, initialInterval)
                    }
                }

                // Narrow layout: label above the switch
                AnimatedVisibility(
                    visible = dialogWidth < 580.dp
                ) {

                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // The same content as the wide layout, centred, so the title sits above
                        // the switch row.
                        SelectorContent(isAuto, onConfigurationChanged, initialInterval)
                    }
                }

                // Shown under whichever layout is visible, regardless of width.
                Text(
                    text = stringResource(Res.string.auto_mode_info_message) + "\n" + stringResource(
                        Res.string.auto_mode_info_message
                    ),
                    style = MaterialTheme.typography.bodySmall
                )

            }
        }
    }
}

/**
 * Emits the title and the switch row as siblings without a container of its own, so the caller's
 * Row or Column decides whether the title sits beside or above them.
 */
@Composable
private fun SelectorContent(
    isAuto: Boolean,
    onConfigurationChanged: (mode: NibpMode) -> Unit,
    initialInterval: Duration
) {
    Text(
        text = stringResource(Res.string.nibp_acquisition_mode),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(Res.string.nibp_button_mode_manual),
            color = LocalTextStyle.current.color,
            style = MaterialTheme.typography.bodyMedium
        )
        InpTooltipView(
            contentDescription = stringResource(
                Res.string.measuring_mode_auto_or_manual
            )
        ) {
            // The handler ignores the new checked value and derives the next mode from isAuto.
            // Checked yields Manual, and unchecked yields FixedInterval with initialInterval.
            Switch(
                checked = isAuto,
                onCheckedChange = {
                    onConfigurationChanged(
                        if (isAuto) {
                            NibpMode.Manual
                        } else {
                            NibpMode.FixedInterval(
                                interval = initialInterval,
                            )
                        }
                    )
                },
                modifier = Modifier
            )
        }
        Text(
            text = stringResource(Res.string.nibp_button_mode_automatic),
            color = LocalTextStyle.current.color,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
