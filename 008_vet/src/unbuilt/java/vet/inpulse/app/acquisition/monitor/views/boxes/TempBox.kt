/*
 * Draws the temperature panel of the acquisition monitor. The panel has three cells: the two
 * temperature readings and their delta, placed inside a MonitorAcquisitionBox that also gets the
 * temperature alert messages. TempBox puts a label above each value. PiPTempBox shows only the
 * values. Both get one alert color from rememberAnimatedAlertColor and pass it to all three cells,
 * so the badges share it. Each cell shows a small badge on its value when its own flag in
 * AcquisitionAlertState is set.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.temp_delta
import zalnenex.app.generated.resources.temp_one_celsius
import zalnenex.app.generated.resources.temp_two_celsius

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

@Composable
fun TempBox(
    modifier: Modifier,
    state: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    alertState: AcquisitionAlertState,
) {

    // Computed once here and passed to every cell, so the three badges always use the same color
    // value. It is derived from onSurface and errorContainer.
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        initialBackgroundColor = MaterialTheme.colorScheme.onSurface,
        inverseBackgroundColor = MaterialTheme.colorScheme.errorContainer,
    )

    // These messages go to the surrounding box, while the per-cell flags below only control the
    // badges.
    val temperatureMessages = alertState.getTemperatureMessages()

    MonitorAcquisitionBox(
        modifier = modifier,
        messages = temperatureMessages,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The weights 0.4, 0.4 and 0.2 sum to 1. With 532 dp of width, the two 16 dp gaps leave
        // 500 dp, so each reading gets 200 dp and the delta gets 100 dp.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            label = stringResource(Res.string.temp_one_celsius),
            value = state.temp1,
            showBadge = alertState.anyIssuesWithTemperature1
        )

        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            label = stringResource(Res.string.temp_two_celsius),
            value = state.temp2,
            showBadge = alertState.anyIssuesWithTemperature2
        )

        // The delta badge is driven by temperatureDeltaTooHigh, not by either sensor's issue flag,
        // so it can show while both reading badges are off.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.2f),
            label = stringResource(Res.string.temp_delta),
            value = state.tempDelta,
            showBadge = alertState.temperatureDeltaTooHigh
        )

    }

}


@Composable
fun PiPTempBox(
    modifier: Modifier,
    state: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    alertState: AcquisitionAlertState,
) {

    val inverseBackgroundColor = rememberAnimatedAlertColor(
        initialBackgroundColor = MaterialTheme.colorScheme.onSurface,
        inverseBackgroundColor = MaterialTheme.colorScheme.errorContainer,
    )

    val temperatureMessages = alertState.getTemperatureMessages()

    MonitorAcquisitionBox(
        modifier = modifier,
        messages = temperatureMessages,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {

        // Uses the same weights as TempBox but has no label row, so each value gets the full
        // height of its cell for auto-sizing.
        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            value = state.temp1,
            showBadge = alertState.anyIssuesWithTemperature1,
        )

        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            value = state.temp2,
            showBadge = alertState.anyIssuesWithTemperature2,
        )

        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.2f),
            value = state.tempDelta,
            showBadge = alertState.temperatureDeltaTooHigh,
        )

    }

}

@Composable
private fun LabelAndValueView(
    textStyle: TextStyle,
    labelsSize: TextUnit,
    inverseBackgroundColor: Color,
    columnModifier: Modifier,
    label: String,
    value: String,
    showBadge: Boolean,
) {

    // The label sits at the top at a fixed size, and the value below takes whatever height is
    // left.
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Setting lineHeight to labelsSize keeps the label row only as tall as its font, leaving
        // more room for the value. The explicit fontSize wins over any size in textStyle.
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(
                lineHeight = labelsSize
            )
        )

        // weight(1f) in this Column gives the value all the height that remains after the label is
        // measured.
        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            value = value,
            showBadge = showBadge,
        )

    }

}

@Composable
private fun ValueView(
    inverseBackgroundColor: Color,
    textStyle: TextStyle,
    boxModifier: Modifier,
    value: String,
    showBadge: Boolean,
) {
    // Centers the badged value in the space given by boxModifier, which sets the cell's share of
    // the row or column.
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
        BadgedBox(
            badge = {
                if (showBadge) {
                    // Only emitted when showBadge is true. The 10 dp dot is shifted 6 dp right and
                    // 6 dp up, so it sits off the top corner of the text instead of covering it.
                    Badge(
                        modifier = Modifier
                            .size(10.dp)
                            .offset(6.dp, -6.dp),
                        containerColor = inverseBackgroundColor,
                    )
                }
            }
        ) {

            // With maxLines 1 and step-based auto-size, the text uses the largest size up to 67 sp
            // that fits on one line in the box. A long value shrinks instead of wrapping.
            BasicText(
                text = value,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    maxFontSize = 67.sp,
                ),
            )
        }
    }
}
