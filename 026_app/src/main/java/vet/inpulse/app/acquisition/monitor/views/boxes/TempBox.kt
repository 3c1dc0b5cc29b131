/*
 * Draws the temperature panel of the acquisition monitor: two temperature readings and their
 * difference, each with a small alert dot when its alert flag is set. TempBox and PiPTempBox both
 * wrap three cells in MonitorAcquisitionBox, which receives the temperature alert messages, and
 * both use the same alert color for every dot. TempBox uses LabelAndValueView, a caption over an
 * auto-sized value. PiPTempBox uses ValueView, the bare value only. Text, flags and units come
 * from TemperatureBoxState and AcquisitionAlertState, so these functions only lay them out.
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
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.temp_delta

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.views.components.rememberAnimatedAlertColor
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

@Composable
fun TempBox(
    modifier: Modifier,
    temperatureBoxState: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsMaxSize: TextUnit,
    alertState: AcquisitionAlertState
) {
    val state = temperatureBoxState
    val labelsSize = labelsMaxSize
    // The color from rememberAnimatedAlertColor, given onSurface and errorContainer, is computed
    // once here and shared by all three badges, so every dot in the box shows the same color at
    // the same moment.
    val inverseBackgroundColor =
        rememberAnimatedAlertColor(initialColor = MaterialTheme.colorScheme.onSurface, finalColor = MaterialTheme.colorScheme.errorContainer)

    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertState.getTemperatureMessages(),
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The last three arguments are positional. This works only because the four named ones
        // stay in declaration order, so reordering LabelAndValueView's parameters would break
        // these calls.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            "T₁ (${state.unitSuffix})",
            state.temp1,
            alertState.anyIssuesWithTemperature1
        )

        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            "T₂ (${state.unitSuffix})",
            state.temp2,
            alertState.anyIssuesWithTemperature2
        )

        // The caption comes from a string resource rather than the unit-suffixed text of the other
        // two cells, and the badge follows the delta-too-high flag, not a per-sensor flag.
        LabelAndValueView(
            textStyle = textStyle,
            labelsSize = labelsSize,
            inverseBackgroundColor = inverseBackgroundColor,
            columnModifier = Modifier
                .fillMaxHeight()
                .weight(0.2f),
            stringResource(Res.string.temp_delta),
            state.tempDelta,
            alertState.temperatureDeltaTooHigh,
        )
    }
}

/**
 * Lays out the same three values and flags as TempBox without captions, for a smaller view. The
 * values are told apart only by their order, so temp1, temp2 and delta must stay in this sequence.
 */
@Composable
fun PiPTempBox(
    modifier: Modifier,
    temperatureBoxState: TemperatureBoxState,
    textStyle: TextStyle,
    iconsSize: Dp,
    alertState: AcquisitionAlertState
) {
    val state = temperatureBoxState
    val inverseBackgroundColor =
        rememberAnimatedAlertColor(initialColor = MaterialTheme.colorScheme.onSurface, finalColor = MaterialTheme.colorScheme.errorContainer)

    MonitorAcquisitionBox(
       modifier = modifier,
        alertMessage = alertState.getTemperatureMessages(),
        iconsSize = iconsSize,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            state.temp1,
            alertState.anyIssuesWithTemperature1
        )

        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.4f),
            state.temp2,
            alertState.anyIssuesWithTemperature2
        )

        ValueView(
            inverseBackgroundColor = inverseBackgroundColor,
            textStyle = textStyle,
            boxModifier = Modifier
                .fillMaxHeight()
                .weight(0.2f),
            state.tempDelta,
            alertState.temperatureDeltaTooHigh,
        )
    }
}

/**
 * Shows one caption above one value. The value is centered in whatever height the caption leaves
 * over.
 */
@OptIn(ExperimentalTextApi::class)
@Composable
private fun LabelAndValueView(
    textStyle: TextStyle,
    labelsSize: TextUnit,
    inverseBackgroundColor: Color,
    columnModifier: Modifier = Modifier,
    label: String,
    value: String,
    showBadge: Boolean,
) {
    Column(modifier = columnModifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            fontSize = labelsSize,
            style = textStyle.copy(lineHeight = labelsSize)
        )
        // weight(1F) inside the Column gives this Box all the height left after the caption.
        Box(modifier = Modifier.fillMaxWidth().weight(1F), contentAlignment = Alignment.Center) {
            BadgedBox(
                badge = {
                    if(showBadge) {
                        // A 10 dp dot shifted 6 dp right and 6 dp up from its badge position. When
                        // showBadge is false, the badge slot stays empty.
                        Badge(
                            modifier = Modifier
                                .size(10.dp)
                                .offset(x = 6.dp, y = -6.dp),
                            containerColor = inverseBackgroundColor
                        )
                    }
                },
            ) {
                // Step-based auto size keeps the value on one line and picks the largest step up
                // to 67 sp that fits, so long strings shrink instead of wrapping.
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
 * Same badge and auto-sized value as LabelAndValueView, but without a caption, so the value can
 * use the full height given by boxModifier.
 */
@OptIn(ExperimentalTextApi::class)
@Composable
private fun ValueView(
    inverseBackgroundColor: Color,
    textStyle: TextStyle,
    boxModifier: Modifier = Modifier,
    value: String,
    showBadge: Boolean,
) {
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ){
        BadgedBox(
            badge = {
                if(showBadge) {
                    Badge(
                        modifier = Modifier
                            .size(10.dp)
                            .offset(x = 6.dp, y = -6.dp),
                        containerColor = inverseBackgroundColor
                    )
                }
            },
        ) {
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
