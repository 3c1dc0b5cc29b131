/*
 * Shows a switch between manual and automatic NIBP measuring, with a label row and an info text
 * below it. The caller owns the mode: this view reads `mode` and reports each toggle through
 * `onConfigurationChanged`, so the switch only moves once the caller passes a new mode back.
 * `BoxWithConstraints` measures the available width, and that width picks a horizontal or stacked
 * arrangement of the same selector content.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.views.InpTooltipView

@Composable
fun NibpAutomaticModeSwitchView(
    modifier: Modifier = Modifier,
    mode: NibpMode,
    onConfigurationChanged: (NibpMode) -> Unit
) {

    // Both `FixedInterval` and `SleepInterval` count as automatic, so the switch shows checked for
    // either.
    val isAuto = mode != NibpMode.Manual
    // Overwritten with `maxWidth` on every composition of `BoxWithConstraints` before the
    // visibility checks below read it.
    var dialogWidth by remember { mutableStateOf(0.dp) }

    // Holds the interval handed to a new `FixedInterval`. The switch only uses it when the mode is
    // `Manual`, so turning automatic on always starts at 2 minutes.
    val initialInterval = when (mode) {
        is NibpMode.FixedInterval -> mode.interval
        is NibpMode.SleepInterval -> mode.interval
        is NibpMode.Manual -> 2.minutes
    }

    BoxWithConstraints {
        // The available width decides between the wide and the narrow layout
        dialogWidth = maxWidth
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                // The two conditions split at 580.dp, so exactly one layout is visible at a time.
                // At 600.dp the side-by-side `Row` shows; at 400.dp the stacked `Column` shows; at
                // exactly 580.dp the `Row` wins.
                AnimatedVisibility(
                    visible = dialogWidth >= 580.dp
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        getSelectorContent(
                            isAuto = isAuto,
                            onConfigurationChanged = onConfigurationChanged,
                            initialInterval = initialInterval
                        )
                    }
                }
                AnimatedVisibility(
                    visible = dialogWidth < 580.dp
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        getSelectorContent(
                            isAuto = isAuto,
                            onConfigurationChanged = onConfigurationChanged,
                            initialInterval = initialInterval
                        )
                    }
                }
                // Sits outside both animated blocks, so it shows under either layout.
                Text(
                    text = "${stringResource(Res.string.auto_mode_info_message)}\n${stringResource(Res.string.auto_mode_info_message)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Emits a bold title followed by a row holding the manual label, the switch and the automatic
 * label. The caller's `Row` or `Column` decides whether the title sits beside or above that row.
 */
@Composable
private fun getSelectorContent(
    isAuto: Boolean,
    onConfigurationChanged: (NibpMode) -> Unit,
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
        // The tooltip wraps only the switch, so its message belongs to the toggle itself and not
        // to the labels.
        InpTooltipView(
            message = stringResource(Res.string.measuring_mode_auto_or_manual),
            content = {
                Switch(
                    checked = isAuto,
                    onCheckedChange = {
                        onConfigurationChanged(
                            if (isAuto) {
                                NibpMode.Manual
                            } else {
                                // Turning automatic on always yields `FixedInterval`, never
                                // `SleepInterval`.
                                NibpMode.FixedInterval(
                                    interval = initialInterval
                                )
                            }
                        )
                    },
                    modifier = Modifier
                )
            }
        )
        // Placed after the switch so the switch's on side reads as automatic, matching `checked =
        // isAuto`.
        Text(
            text = stringResource(Res.string.nibp_button_mode_automatic),
            color = LocalTextStyle.current.color,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
