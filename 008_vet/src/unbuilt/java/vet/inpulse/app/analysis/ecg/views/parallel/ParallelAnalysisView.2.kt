/*
 * Draws a rounded-top card of ECG analysis tools: tool buttons, speed and gain values, and a leads
 * button. It has two layouts, and it picks one by the card's measured width. The only state it
 * holds is `compactMode`, which is set from the card's placed width and decides which of the two
 * `AnimatedVisibility` rows is shown. The selected tool, speed and gain come in as parameters, and
 * every tap only reports a new value through a callback, so the display changes only when the
 * caller passes the new value back in. Two private helpers turn pixel offsets into an amplitude
 * label and a rounded time span.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.utils.toString

/**
 * Turns a vertical pixel offset into an amplitude label. The offset is negated and divided by
 * `pixelsPerMilliVolt`, rounded to a whole number, then divided by `gain` and formatted with the
 * imported `toString(1)` extension. Because rounding happens before the gain division, each result
 * is a whole multiple of `1 / gain`.
 */
private fun yAxis(
    y: Float,
    pixelsPerMilliVolt: Float,
    gain: Int
): String {
    // Worked example: y = -250, pixelsPerMilliVolt = 100, gain = 2 gives 250 / 100 = 2.5, which
    // rounds to 3, and 3 / 2 = 1.5. A `gain` of 0 does not throw, because the division is in Float
    // and yields an infinite or NaN value. A `pixelsPerMilliVolt` of 0 with y = 0 gives NaN, and
    // `roundToInt` throws on NaN.
    return ((-y / pixelsPerMilliVolt).roundToInt().toFloat() / gain).toString(1)
}

/**
 * Turns a horizontal pixel distance into a rounded, non-negative time span. The pixels are divided
 * into samples, and each sample is scaled by `1000 / samplingFrequency`. If the frequency is in
 * samples per second, the result is in milliseconds.
 */
private fun xAxis(
    x: Float,
    pixelsPerSample: Float,
    samplingFrequency: Float
): Int {
    // Worked example: x = -300, pixelsPerSample = 2, samplingFrequency = 500 gives -150 samples ×
    // 2 = -300, and `abs` turns that into 300. Taking the absolute value means dragging left or
    // right gives the same magnitude. A zero frequency makes the factor infinite, so `roundToInt`
    // clamps the result to `Int.MAX_VALUE`, or throws if x is also 0 and the product is NaN.
    return abs((x / pixelsPerSample) * (1_000f / samplingFrequency)).roundToInt()
}

/**
 * Toolbar composable that holds no ECG state of its own. Tool taps call `onToolSelected`, and
 * speed and gain steps call `onEcgSpeedSelected` or `onEcgGainSelected` with the next value. Only
 * the full layout has speed and gain steppers; the compact layout shows those values as plain
 * text.
 */
@Composable
fun ParallelInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    isAutomaticMode: Boolean,
    selectedLeads: Set<EcgLead>,
    ecgDataType: EcgDataType?,
    selectedTool: ParallelTool,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onToolSelected: (ParallelTool) -> Unit
) {
    // Starts as false, so the first frame always uses the full layout. It can switch only after
    // the card has been placed and measured.
    var compactMode by remember { mutableStateOf(false) }
    // Keyed on `compactMode`, so the modifier is rebuilt whenever the layout switches. Compact
    // items become fixed 40 dp squares, and full items get a fixed 65 dp height, with each call
    // site adding its own width.
    val itemsModifier by remember(compactMode) {
        derivedStateOf {
            if (compactMode) {
                Modifier.size(40.dp)
            } else {
                Modifier.height(65.dp)
            }
        }
    }
    BoxWithConstraints {
        // `onPlaced` runs after layout, so the width it reads is in pixels, not dp, and any change
        // takes effect on the next recomposition. The 570 threshold is the same pixel value on
        // every screen density.
        Card(
            modifier = modifier
                .onPlaced { coordinates ->
                    // Narrow cards (under 570 px wide) use the compact layout
                    compactMode = coordinates.size.width < 570
                },
            shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
        ) {
            // Both layout rows sit in this one Row. While the layout is switching, the exiting row
            // and the entering row can be visible side by side until the animations finish.
            Row(
                modifier = Modifier.padding(8.dp),
            ) {
                // Compact layout: 40 dp tool squares that show icons or a short label with no
                // caption. Speed and gain appear as two lines of small read-only text, with no
                // buttons to change them.
                AnimatedVisibility(visible = compactMode) {
                    Row {
                        // Selection tool. `mode` is true when the tool is SELECTION or NEUTRAL,
                        // but a tap always reports SELECTION, so this button never selects
                        // NEUTRAL. The size here comes out as 40 × 40 dp, because `size(40.dp)`
                        // comes first and fixes the constraints that `fillMaxSize` then fills.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxSize()
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.SELECTION ||
                                    selectedTool == ParallelTool.NEUTRAL,
                            onClick = { onToolSelected(ParallelTool.SELECTION) },
                            content = {
                                Icon(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .padding(8.dp),
                                    painter = painterResource(R.drawable.ic_finger_click_bold),
                                    contentDescription = stringResource(R.string.position),
                                )
                            }
                        )
                        // Horizontal bar tool. It uses the same drawable as the vertical bar
                        // button and only rotates it 90°, so replacing that drawable changes both
                        // buttons.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxSize()
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.HORIZONTAL_BAR,
                            onClick = { onToolSelected(ParallelTool.HORIZONTAL_BAR) },
                            content = {
                                Icon(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .padding(8.dp)
                                        .rotate(90f),
                                    painter = painterResource(R.drawable.ic_line_horizontal_expand_bold),
                                    contentDescription = stringResource(R.string.horizontal_bar),
                                )
                            }
                        )
                        // Vertical bar tool. It shows the shared drawable unrotated, and `mode` is
                        // true only for VERTICAL_BAR.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxSize()
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.VERTICAL_BAR,
                            onClick = { onToolSelected(ParallelTool.VERTICAL_BAR) },
                            content = {
                                Icon(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .padding(8.dp),
                                    painter = painterResource(R.drawable.ic_line_horizontal_expand_bold),
                                    contentDescription = stringResource(R.string.vertical_bar),
                                )
                            }
                        )
                        // Read-only speed readout for compact mode: the numeric `speed` above its
                        // unit string, both at 10 sp and centred vertically.
                        Column(
                            modifier = Modifier
                                .fillMaxHeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = "${ecgSpeed.speed}",
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp
                                )
                            )
                            Text(
                                text = stringResource(R.string.speed_unit),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp
                                )
                            )
                        }
                        // Read-only gain readout for compact mode, laid out like the speed column
                        // but showing `amplitude`.
                        Column(
                            modifier = Modifier
                                .fillMaxHeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = "${ecgGain.amplitude}",
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp
                                )
                            )
                            Text(
                                text = stringResource(R.string.gain_unit),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp
                                )
                            )
                        }
                        // Lead selection in compact mode shows the leads text instead of an icon.
                        // It is cut to two lines with an end ellipsis so it fits the 40 dp square.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxSize()
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.LEAD_SELECTION,
                            onClick = { onToolSelected(ParallelTool.LEAD_SELECTION) },
                            content = {
                                Text(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .padding(8.dp),
                                    text = stringResource(R.string.leads),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontSize = 12.sp
                                    )
                                )
                            }
                        )
                    }

                }

                // Full layout: 70 dp wide columns with an icon and a caption, plus up/down
                // steppers for speed and gain. It is shown exactly when the compact row is hidden.
                AnimatedVisibility(visible = !compactMode) {
                    Row {
                        // Selection tool in full form. `height(65.dp)` from `itemsModifier` is
                        // applied before `fillMaxHeight`, so the height stays 65 dp, and the width
                        // comes out as 70 dp. The highlight rule and the SELECTION-only tap are
                        // the same as in the compact button.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxHeight()
                                .width(70.dp)
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.SELECTION ||
                                    selectedTool == ParallelTool.NEUTRAL,
                            onClick = { onToolSelected(ParallelTool.SELECTION) },
                            content = {
                                Column(
                                    modifier = Modifier.padding(4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        modifier = Modifier
                                            .size(24.dp),
                                        painter = painterResource(R.drawable.ic_finger_click_bold),
                                        contentDescription = stringResource(R.string.position),
                                    )
                                    Text(
                                        modifier = Modifier,
                                        text = stringResource(R.string.position),
                                        textAlign = TextAlign.Center,
                                        maxLines = 2,
                                        overflow = TextOverflow.MiddleEllipsis,
                                        style = MaterialTheme.typography.labelMedium.copy(
                                            fontSize = 13.sp
                                        )
                                    )
                                }
                            }
                        )
                        // Horizontal bar tool. Its caption may wrap to three lines, and a middle
                        // ellipsis keeps the start and end of the text visible when space runs
                        // out.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxHeight()
                                .width(70.dp)
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.HORIZONTAL_BAR,
                            onClick = { onToolSelected(ParallelTool.HORIZONTAL_BAR) },
                            content = {
                                Column(
                                    modifier = Modifier.padding(4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The shared drawable is rotated 90° here too, so the icons
                                    // match those in the compact row.
                                    Icon(
                                        modifier = Modifier
                                            .size(24.dp)
                                            .rotate(90f),
                                        painter = painterResource(R.drawable.ic_line_horizontal_expand_bold),
                                        contentDescription = stringResource(R.string.horizontal_bar),
                                    )
                                    Text(
                                        modifier = Modifier,
                                        text = stringResource(R.string.horizontal_ruler_title),
                                        textAlign = TextAlign.Center,
                                        maxLines = 3,
                                        overflow = TextOverflow.MiddleEllipsis,
                                        style = MaterialTheme.typography.labelMedium.copy(
                                            fontSize = 13.sp
                                        )
                                    )
                                }
                            }
                        )
                        // Vertical bar tool, with the unrotated icon and its own ruler caption of
                        // up to three lines.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxHeight()
                                .width(70.dp)
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.VERTICAL_BAR,
                            onClick = { onToolSelected(ParallelTool.VERTICAL_BAR) },
                            content = {
                                Column(
                                    modifier = Modifier.padding(4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        modifier = Modifier.size(24.dp),
                                        painter = painterResource(R.drawable.ic_line_horizontal_expand_bold),
                                        contentDescription = stringResource(R.string.vertical_bar),
                                    )
                                    Text(
                                        modifier = Modifier,
                                        text = stringResource(R.string.vertical_ruler_title),
                                        textAlign = TextAlign.Center,
                                        maxLines = 3,
                                        overflow = TextOverflow.MiddleEllipsis,
                                        style = MaterialTheme.typography.labelMedium.copy(
                                            fontSize = 13.sp
                                        )
                                    )
                                }
                            }
                        )
                        // Speed stepper column, stacked from the top: an up button, the current
                        // speed, the unit, and a down button.
                        Column(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(70.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Disabled while the tool is NEUTRAL. When `up()` returns null, the
                            // current speed is passed back unchanged, so the callback still fires
                            // on every enabled tap.
                            IconButton(
                                modifier = Modifier
                                    .width(70.dp),
                                enabled = selectedTool != ParallelTool.NEUTRAL,
                                onClick = {
                                    onEcgSpeedSelected(ecgSpeed.up() ?: ecgSpeed)
                                }
                            ) {
                                // An aspect ratio of 2 draws the arrow twice as wide as it is tall
                                // inside the 70 dp button.
                                Icon(
                                    modifier = Modifier
                                        .aspectRatio(2f),
                                    painter = painterResource(R.drawable.ic_arrow_top_bold_box),
                                    contentDescription = stringResource(R.string.hold_to_set_ecg_speed)
                                )
                            }
                            // Shows the `speed` value, cut to one line with an ellipsis so a long
                            // number cannot push the buttons out of the column.
                            Text(
                                text = "${ecgSpeed.speed}",
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 13.sp
                                )
                            )
                            Text(
                                text = stringResource(R.string.speed_unit),
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 13.sp
                                )
                            )
                            // Steps the speed down, with the same NEUTRAL lock as the up button. A
                            // null from `down()` sends the unchanged speed.
                            IconButton(
                                modifier = Modifier
                                    .width(70.dp),
                                enabled = selectedTool != ParallelTool.NEUTRAL,
                                onClick = {
                                    onEcgSpeedSelected(ecgSpeed.down() ?: ecgSpeed)
                                }
                            ) {
                                Icon(
                                    modifier = Modifier
                                        .aspectRatio(2f),
                                    painter = painterResource(R.drawable.ic_arrow_bottom_bold_box),
                                    contentDescription = stringResource(R.string.hold_to_set_ecg_speed)
                                )
                            }
                        }
                        // Gain stepper column, built like the speed column but calling
                        // `onEcgGainSelected` and showing `amplitude`.
                        Column(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(70.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Steps the gain up, or resends the current gain when `up()` returns
                            // null. It is disabled while the tool is NEUTRAL.
                            IconButton(
                                modifier = Modifier
                                    .width(70.dp),
                                enabled = selectedTool != ParallelTool.NEUTRAL,
                                onClick = {
                                    onEcgGainSelected(ecgGain.up() ?: ecgGain)
                                }
                            ) {
                                Icon(
                                    modifier = Modifier
                                        .aspectRatio(2f),
                                    painter = painterResource(R.drawable.ic_arrow_top_bold_box),
                                    contentDescription = stringResource(R.string.hold_to_set_ecg_gain)
                                )
                            }
                            Text(
                                text = "${ecgGain.amplitude}",
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 13.sp
                                )
                            )
                            // The gain unit string, one line with an ellipsis, matching the speed
                            // unit above its down arrow.
                            Text(
                                text = stringResource(R.string.gain_unit),
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 13.sp
                                )
                            )
                            // Steps the gain down under the same rules as the up button, so both
                            // arrows are enabled or disabled together.
                            IconButton(
                                modifier = Modifier
                                    .width(70.dp),
                                enabled = selectedTool != ParallelTool.NEUTRAL,
                                onClick = {
                                    onEcgGainSelected(ecgGain.down() ?: ecgGain)
                                }
                            ) {
                                Icon(
                                    modifier = Modifier
                                        .aspectRatio(2f),
                                    painter = painterResource(R.drawable.ic_arrow_bottom_bold_box),
                                    contentDescription = stringResource(R.string.hold_to_set_ecg_gain)
                                )
                            }
                        }
                        // Lead selection in full form. `mode` is true only for LEAD_SELECTION, and
                        // a tap reports that tool without changing any lead set.
                        BalloonWrapper(
                            modifier = itemsModifier
                                .fillMaxHeight()
                                .width(70.dp)
                                .padding(4.dp),
                            mode = selectedTool == ParallelTool.LEAD_SELECTION,
                            onClick = { onToolSelected(ParallelTool.LEAD_SELECTION) },
                            content = {
                                Column(
                                    modifier = Modifier.padding(4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Unlike the compact button, the full layout gives the leads
                                    // button an ECG icon above the caption. The same leads string
                                    // is used for both the icon description and the caption.
                                    Icon(
                                        modifier = Modifier
                                            .size(24.dp),
                                        painter = painterResource(R.drawable.ic_ecg_24),
                                        contentDescription = stringResource(R.string.leads),
                                    )
                                    Text(
                                        modifier = Modifier,
                                        text = stringResource(R.string.leads),
                                        textAlign = TextAlign.Center,
                                        maxLines = 2,
                                        overflow = TextOverflow.MiddleEllipsis,
                                        style = MaterialTheme.typography.labelMedium.copy(
                                            fontSize = 13.sp
                                        )
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
