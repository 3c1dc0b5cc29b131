/*
 * Draws a monitor box with two temperature readings and their delta, each able to carry a small
 * alert dot. TempBox and PiPTempBox follow the same steps. Each one takes an alert colour, builds
 * the box messages from alertState, and hands both to MonitorAcquisitionBox with three weighted
 * cells. TempBox adds a text label above each value and PiPTempBox leaves labels out. Each cell's
 * dot is driven by its own AcquisitionAlertState flag, and every dot shares the one colour
 * computed per box.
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

/**
 * Full-size variant, where labelsSize sets both the font size and the line height of each caption.
 */
@Composable
fun TempBox(
    modifier: Modifier,
    state: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    alertState: AcquisitionAlertState,
) {

    // The resulting colour is passed to all three cells as their badge container colour, so every
    // visible dot shows the same value at any moment.
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.errorContainer,
    )

    // The messages depend only on alertState and not on the displayed readings, so they follow the
    // alert flags rather than the values.
    val temperatureMessages = getTemperatureMessages(
        alertState = alertState,
    )

    // The trailing content lambda applies weight to each cell, which requires a Row or Column
    // scope. The spacing of 16.dp goes between the cells.
    MonitorAcquisitionBox(
        modifier = modifier,
        messages = temperatureMessages,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The weights 0.4, 0.4 and 0.2 add up to 1. Each reading cell gets twice the share of the
        // delta cell, for example 40, 40 and 20 of 100 units of free space.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier.fillMaxHeight().weight(0.4f),
            label = stringResource(Res.string.temp_one_celsius),
            value = state.temp1,
            showBadge = alertState.anyIssuesWithTemperature1,
        )
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier.fillMaxHeight().weight(0.4f),
            label = stringResource(Res.string.temp_two_celsius),
            value = state.temp2,
            showBadge = alertState.anyIssuesWithTemperature2,
        )
        // The delta cell's dot follows temperatureDeltaTooHigh rather than the per-probe issue
        // flags used by the two readings.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier.fillMaxHeight().weight(0.2f),
            label = stringResource(Res.string.temp_delta),
            value = state.tempDelta,
            showBadge = alertState.temperatureDeltaTooHigh,
        )
    }

}

/**
 * Compact variant with no labelsSize parameter. It keeps the same weights, spacing and badge flags
 * as TempBox but shows values only.
 */
@Composable
fun PiPTempBox(
    modifier: Modifier,
    state: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    alertState: AcquisitionAlertState,
) {
    val inverseBackgroundColor = rememberAnimatedAlertColor(
        MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.errorContainer,
    )
    val temperatureMessages = getTemperatureMessages(
        alertState = alertState,
    )
    MonitorAcquisitionBox(
        modifier = modifier,
        messages = temperatureMessages,
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PiPValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier.fillMaxHeight().weight(0.4f),
            value = state.temp1,
            showBadge = alertState.anyIssuesWithTemperature1,
        )
        PiPValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier.fillMaxHeight().weight(0.4f),
            value = state.temp2,
            showBadge = alertState.anyIssuesWithTemperature2,
        )
        PiPValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier.fillMaxHeight().weight(0.2f),
            value = state.tempDelta,
            showBadge = alertState.temperatureDeltaTooHigh,
        )
    }
}

/**
 * Stacks a caption over a value, with the value centred in the space the caption leaves free.
 */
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
    Column(
        modifier = columnModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With the line height set equal to the font size, the caption's line is only as tall as
        // labelsSize, which leaves more height for the value below.
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(lineHeight = labelsSize),
        )
        // weight(1F) inside the Column gives this Box all the height left after the caption has
        // been measured.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1F),
            contentAlignment = Alignment.Center,
        ) {
            // When showBadge is false the badge slot is empty and only the value is drawn.
            BadgedBox(badge = {
                if (showBadge) {
                    // The 10.dp dot is shifted 6.dp right and 6.dp up from its default spot.
                    Badge(
                        modifier = Modifier.size(10.dp).offset(6.dp, -6.dp),
                        containerColor = inverseBackgroundColor,
                    )
                }
            }) {
                // Step-based auto-sizing picks the largest font size, up to 67.sp, at which the
                // one-line value fits the available space. Longer strings such as a wider reading
                // therefore render smaller.
                BasicText(
                    text = value,
                    modifier = Modifier,
                    style = textStyle,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(maxFontSize = 67.sp)
                )
            }
        }
    }
}

/**
 * Same centred, badged value as LabelAndValueView but without a caption, so the value can use the
 * whole cell.
 */
@Composable
private fun PiPValueView(
    inverseBackgroundColor: Color,
    textStyle: TextStyle,
    boxModifier: Modifier,
    value: String,
    showBadge: Boolean,
) {
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center,
    ) {
        BadgedBox(badge = {
            if (showBadge) {
                Badge(
                    modifier = Modifier.size(10.dp).offset(6.dp, -6.dp),
                    containerColor = inverseBackgroundColor,
                )
            }
        }) {
            // Uses the same single-line, 67.sp-capped auto-sizing as the labelled cell, so a value
            // is sized the same way in both variants.
            BasicText(
                text = value,
                modifier = Modifier,
                style = textStyle,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(maxFontSize = 67.sp)
            )
        }
    }
}
