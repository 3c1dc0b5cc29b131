/*
 * Draws measurement overlays for a waveform canvas in Compose. RulerView draws a dashed segment
 * between two points, with x and y axis brackets set off from it and three labels. The label
 * strings come from caller lambdas that run during composition and are measured during drawing.
 * The two public arrhythmia rulers only forward to the private ArrhythmiaRulerView, differing in
 * whether a WaveformScrollState is passed. That view maps the start point onto a lane of fixed
 * height and repeats vertical lines at the dragged horizontal interval across that lane, wrapping
 * the series into the lanes above and below. It then labels the interval in milliseconds and beats
 * per minute.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import vet.inpulse.krafiks.WaveformScrollState

/**
 * Nothing is drawn when start equals end. Otherwise the placement of every bracket and label
 * depends only on the signs of end minus start, so the axes and labels sit on the side away from
 * the drag direction.
 */
@Composable
fun RulerView(
    start: Offset,
    end: Offset,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Float = 2f,
    cap: StrokeCap = StrokeCap.Round,
    pathEffect: PathEffect? = null,
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
    popupTextStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    xAxisText: @Composable (x: Float) -> String = { it.toString() },
    yAxisText: @Composable (y: Float) -> String = { it.toString() },
    popupText: @Composable (size: androidx.compose.ui.geometry.Size) -> String = { it.toString() },
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val size = end - start
    // The 4 dp spacing, converted with the current density, is reused as axis gap, handle length,
    // label padding and corner radius.
    val axisOffset = 4.dp.px(density)
    // The axes are pushed opposite to the drag: dragging right gives a negative axisOffsetX, so
    // the y axis sits left of start.x. A zero component gives sign 0 and no shift.
    val axisOffsetX = -axisOffset * sign(size.x)
    val axisOffsetY = -axisOffset * sign(size.y)
    // The labels share this 0.4 alpha background; the popup later copies it with alpha 0.7.
    val backgroundColor = MaterialTheme.colorScheme.background.copy(.4f)
    // The text lambdas are composable, so they must run here in composition; the Canvas block is a
    // plain draw scope and only receives the resulting strings. The Size passed to popupText keeps
    // the signed components, so it can be negative.
    val popupTextRes = popupText(Size(size.x, size.y))
    val yAxisTextRes = yAxisText(size.y)
    val xAxisTextRes = xAxisText(size.x)

    Canvas(modifier) {
        if (size == Offset.Zero) return@Canvas
        // Inside the draw scope, this.size is the canvas size, not the local offset named size.
        // Clipping from the origin to the canvas bounds keeps brackets and labels that extend past
        // the points inside the canvas.
        clipRect(right = this.size.width, bottom = this.size.height) {
            // The diagonal is always dashed 10 on and 10 off; the pathEffect parameter only
            // applies to the axis lines and handles.
            this.drawLine(
                color = lineColor,
                start = start,
                end = end,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)),
            )

            // x axis base
            val xLineStart = Offset(start.x, start.y + axisOffsetY)
            // The x axis spans start.x to end.x on a single row: start.y shifted by axisOffsetY,
            // not end.y.
            val xLineEnd = Offset(end.x, start.y + axisOffsetY)
            this.drawLine(
                color = lineColor,
                start = xLineStart,
                end = xLineEnd,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )

            // x axis handles
            this.drawLine(
                color = lineColor,
                start = Offset(start.x, start.y),
                end = Offset(start.x, start.y + axisOffsetY * 2f),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )
            // With the previous draw, these ticks run from start.y to twice axisOffsetY, so each
            // crosses the x axis line and caps one of its ends.
            this.drawLine(
                color = lineColor,
                start = Offset(end.x, start.y),
                end = Offset(end.x, start.y + axisOffsetY * 2f),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )

            // y axis line
            val yLineStart = Offset(start.x + axisOffsetX, start.y)
            // The y axis is vertical at start.x shifted by axisOffsetX and spans start.y to end.y.
            val yLineEnd = Offset(start.x + axisOffsetX, end.y)
            this.drawLine(
                color = lineColor,
                start = yLineStart,
                end = yLineEnd,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )
            // y axis handles
            this.drawLine(
                color = lineColor,
                start = Offset(start.x, start.y),
                end = Offset(start.x + axisOffsetX * 2f, start.y),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )
            // Like the x handles, these run from start.x to twice axisOffsetX, capping the y axis
            // at start.y and end.y.
            this.drawLine(
                color = lineColor,
                start = Offset(start.x, end.y),
                end = Offset(start.x + axisOffsetX * 2f, end.y),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )

            // popup
            val yLineMidpoint = yLineStart + (yLineEnd - yLineStart) / 2f
            // Both midpoints lie on the offset axis lines, not on the diagonal, and are used to
            // center the axis labels.
            val xLineMidpoint = xLineStart + (xLineEnd - xLineStart) / 2f
            val popup = measurer.measure(popupTextRes, popupTextStyle)
            // With an 8 px axisOffset and a 100 px wide popup, a rightward drag gives min(84, 16)
            // = 16, so the popup starts 16 px right of end. A leftward drag gives min(-116, 16) =
            // -116, so its right edge ends 16 px left of end. Either way it sits above end.y.
            withTransform({
                translate(
                    left = end.x + min(sign(size.x) * popup.size.width - axisOffset * 2f, axisOffset * 2f),
                    top = end.y - popup.size.height - axisOffset * 2f,
                )
            }) {
                // The origin is now the text's top-left, so the rectangle starts at minus
                // axisOffset and grows by twice axisOffset to pad the text on all sides.
                drawRoundRect(
                    color = backgroundColor.copy(alpha = .7f),
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(popup.size.width + axisOffset * 2f, popup.size.height + axisOffset * 2f),
                    cornerRadius = CornerRadius(axisOffset),
                )
                drawText(popup, color = lineColor)
            }

            // y axis text
            val sizeYResult = measurer.measure(yAxisTextRes, axisTextStyle)
            // With an 8 px offset and a 40 px label, a rightward drag gives max(48, -8) = 48, so
            // the label ends 8 px left of the y axis. A leftward drag gives max(-32, -8) = -8, so
            // it starts 8 px right of the axis. It is centered vertically on the axis midpoint.
            withTransform({
                translate(
                    left = yLineMidpoint.x - max(sign(size.x) * sizeYResult.size.width + axisOffset, -axisOffset),
                    top = yLineMidpoint.y - sizeYResult.size.height / 2f,
                )
            }) {
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(sizeYResult.size.width + axisOffset * 2f, sizeYResult.size.height + axisOffset * 2f),
                    cornerRadius = CornerRadius(axisOffset),
                )
                drawText(sizeYResult, color = lineColor)
            }

            // x axis text
            val sizeXResult = measurer.measure(xAxisTextRes, axisTextStyle)
            // The label is centered horizontally on the x axis. With a 20 px high label, a
            // downward drag gives max(28, -8) = 28, placing it above the axis line. An upward drag
            // gives -8, placing it 8 px below.
            withTransform({
                translate(
                    left = xLineMidpoint.x - sizeXResult.size.width / 2f,
                    top = xLineMidpoint.y - max(sign(size.y) * sizeXResult.size.height + axisOffset, -axisOffset),
                )
            }) {
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(sizeXResult.size.width + axisOffset * 2f, sizeXResult.size.height + axisOffset * 2f),
                    cornerRadius = CornerRadius(axisOffset),
                )
                drawText(sizeXResult, color = lineColor)
            }
        }
    }
}

/**
 * With no scroll state, the scroll position counts as 0, so lanes are counted from the top of the
 * canvas.
 */
@Composable
fun ParallelArrhythmiaRulerView(
    start: Offset,
    end: Offset,
    height: Float,
    pixelsPerSample: Float,
    samplingFrequency: Float,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
    strokeWidth: Float = 2f,
    cap: StrokeCap = StrokeCap.Round,
    pathEffect: PathEffect? = null,
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
) = ArrhythmiaRulerView(
    start = start,
    end = end,
    height = height,
    pixelsPerSample = pixelsPerSample,
    samplingFrequency = samplingFrequency,
    waveformScrollState = null,
    modifier = modifier,
    lineColor = lineColor,
    strokeWidth = strokeWidth,
    cap = cap,
    pathEffect = pathEffect,
    axisTextStyle = axisTextStyle,
)

/**
 * The scroll state's position is added to start.y, so lane placement follows the scrolled content
 * rather than the canvas.
 */
@Composable
fun MiniHolterArrhythmiaRulerView(
    start: Offset,
    end: Offset,
    height: Float,
    pixelsPerSample: Float,
    samplingFrequency: Float,
    waveformScrollState: WaveformScrollState,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
    strokeWidth: Float = 2f,
    cap: StrokeCap = StrokeCap.Round,
    pathEffect: PathEffect? = null,
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
) = ArrhythmiaRulerView(
    start = start,
    end = end,
    height = height,
    pixelsPerSample = pixelsPerSample,
    samplingFrequency = samplingFrequency,
    waveformScrollState = waveformScrollState,
    modifier = modifier,
    lineColor = lineColor,
    strokeWidth = strokeWidth,
    cap = cap,
    pathEffect = pathEffect,
    axisTextStyle = axisTextStyle,
)

/**
 * The waveform is treated as stacked lanes of height pixels. Only the start point chooses the
 * lane, and only end.x matters: the y of end affects nothing drawn here.
 */
@Composable
private fun ArrhythmiaRulerView(
    start: Offset,
    end: Offset,
    height: Float,
    pixelsPerSample: Float,
    samplingFrequency: Float,
    waveformScrollState: WaveformScrollState?,
    modifier: Modifier = Modifier,
    lineColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
    strokeWidth: Float = 2f,
    cap: StrokeCap = StrokeCap.Round,
    pathEffect: PathEffect? = null,
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val interval = end - start
    // This absolute horizontal distance is the spacing between repeated lines and the basis of
    // both labels.
    val absoluteXInterval = abs(interval.x)
    val axisOffset = 4.dp.px(density)
    val backgroundColor = MaterialTheme.colorScheme.background.copy(.4f)
    val textColor = MaterialTheme.colorScheme.onSurface
    val fontStyle = MaterialTheme.typography.bodyMedium.fontStyle
    val textStyle = SpanStyle(fontWeight = FontWeight.Bold, fontStyle = fontStyle).drawStyle

    // The start's y in content coordinates is the scroll position (0 without state) plus start.y.
    // This block is recomputed only when start changes.
    val startAbsolutY = remember(start) {
        (waveformScrollState?.scrollPosition ?: 0).let { it + start.y }
    }

    val absolutStartLane by remember(startAbsolutY, height) {
        // This is the index of the lane, in content coordinates, that contains the start point.
        derivedStateOf { floor(startAbsolutY / height).toInt() }
    }

    val lanesOffset by remember(waveformScrollState, height) {
        // This is the index of the lane cut by the top edge of the canvas.
        derivedStateOf { floor(((waveformScrollState?.scrollPosition ?: 0) / height)).toInt() }
    }

    val laneIndex by remember(absolutStartLane, lanesOffset) {
        // This is the start's lane counted from the first visible lane.
        derivedStateOf { absolutStartLane - lanesOffset }
    }

    val positionedYStart by remember(waveformScrollState, laneIndex, height) {
        // The on-screen top of the start's lane. With height 100, scroll 250 and start.y 80, the
        // start lane is 3 and the offset lane 2, so laneIndex is 1 and the top is 100 - 50 = 50.
        // That lane spans 50 to 150, which contains y 80.
        derivedStateOf { laneIndex * height - ((waveformScrollState?.scrollPosition ?: 0) % height) }
    }

    val positionedYEnd by remember(positionedYStart, height) {
        derivedStateOf { positionedYStart + height }
    }

    Canvas(modifier) {
        // Intervals narrower than 10 px draw nothing, which also keeps the line loops below from
        // running with a zero or tiny step.
        if (absoluteXInterval < 10f) return@Canvas
        clipRect(right = this.size.width, bottom = this.size.height) {
            // aligned lines of current lane
            var firstLineXOffset = 0f
            // Lines repeat leftward from start.x while they stay at or right of 0. With start.x
            // 250 and a 100 px interval, lines fall at 250, 150 and 50, leaving firstLineXOffset
            // at 50.
            val leftLines = floor(start.x / absoluteXInterval).toInt()
            for (line in 0..leftLines) {
                val horizontalOffset = line * absoluteXInterval
                firstLineXOffset = start.x - horizontalOffset
                this.drawLine(
                    color = lineColor,
                    start = Offset(firstLineXOffset, positionedYStart),
                    end = Offset(firstLineXOffset, positionedYEnd),
                    strokeWidth = strokeWidth,
                    cap = cap,
                    pathEffect = pathEffect,
                )
            }

            // aligned lines of each lane above (and first lines of each lane right until top boundary)
            if (positionedYStart > 0) {
                // Ceil counts a partly visible top lane, so lanes are drawn until one reaches the
                // canvas top.
                val lanesBefore = ceil(positionedYStart / height).toInt()
                var remainingX: Float
                for (lane in 1..lanesBefore) {
                    remainingX = interval.x - firstLineXOffset
                    val laneXOffset = size.width - remainingX
                    val laneYStart = positionedYStart - lane * height
                    val laneYEnd = laneYStart + height
                    val laneLeftLines = floor(laneXOffset / absoluteXInterval).toInt()
                    for (line in 0..laneLeftLines) {
                        val horizontalOffset = line * absoluteXInterval
                        firstLineXOffset = laneXOffset - horizontalOffset
                        this.drawLine(
                            color = lineColor,
                            start = Offset(firstLineXOffset, laneYStart),
                            end = Offset(firstLineXOffset, laneYEnd),
                            strokeWidth = strokeWidth,
                            cap = cap,
                            pathEffect = pathEffect,
                        )
                    }
                }
            }

            // aligned lines of current lane
            var lastLineXOffset = 0f
            // Lines repeat rightward from start.x up to the canvas width, and lastLineXOffset
            // keeps the rightmost one for the wrap into the lanes below.
            val rightLines = floor((this.size.width - start.x) / absoluteXInterval).toInt()
            for (line in 0..rightLines) {
                val horizontalOffset = line * absoluteXInterval
                lastLineXOffset = start.x + horizontalOffset
                this.drawLine(
                    color = lineColor,
                    start = Offset(lastLineXOffset, positionedYStart),
                    end = Offset(lastLineXOffset, positionedYEnd),
                    strokeWidth = strokeWidth,
                    cap = cap,
                    pathEffect = pathEffect,
                )
            }

            // aligned lines of each lane below (and last lines of each lane left until bottom boundary)
            if (positionedYEnd < this.size.height) {
                // Ceil counts a partly visible bottom lane, so lanes continue until one passes the
                // canvas bottom.
                val lanesAfter = ceil((this.size.height - positionedYEnd) / height).toInt()
                var remainingX: Float
                for (lane in 0..<lanesAfter) {
                    remainingX = this.size.width - lastLineXOffset
                    val laneXOffset = interval.x - remainingX
                    val laneYStart = positionedYEnd + lane * height
                    val laneYEnd = laneYStart + height
                    val laneLeftLines = floor((this.size.width - laneXOffset) / absoluteXInterval).toInt()
                    for (line in 0..laneLeftLines) {
                        val horizontalOffset = line * absoluteXInterval
                        lastLineXOffset = laneXOffset + horizontalOffset
                        this.drawLine(
                            color = lineColor,
                            start = Offset(lastLineXOffset, laneYStart),
                            end = Offset(lastLineXOffset, laneYEnd),
                            strokeWidth = strokeWidth,
                            cap = cap,
                            pathEffect = pathEffect,
                        )
                    }
                }
            }

            // The horizontal measure runs from start.x to end.x at the vertical center of the
            // start's lane, not at the touch y.
            this.drawLine(
                color = lineColor,
                start = Offset(start.x, positionedYStart + height / 2f),
                end = Offset(end.x, positionedYStart + height / 2f),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect,
            )

            // axis text
            val durationInMs = (absoluteXInterval / pixelsPerSample / samplingFrequency * 1000).roundToInt()
            // Pixels divided by pixelsPerSample give samples, and samples divided by
            // samplingFrequency give seconds. For example, 200 px at 2 px per sample is 100
            // samples, which at 250 Hz is 400 ms and 150 BPM. A duration that rounds to 0 ms
            // yields 0 BPM instead of dividing by zero.
            val bpm = if (durationInMs > 0) (60_000f / durationInMs).roundToInt() else 0
            val durationText = "$durationInMs ms"
            val bpmText = "$bpm BPM"
            val durationLayoutResult = measurer.measure(durationText, axisTextStyle)
            val bpmLayoutResult = measurer.measure(bpmText, axisTextStyle)

            // Both labels are centered on the midpoint of the interval and on the lane's center
            // line.
            val centerX = start.x + interval.x / 2f
            val lineY = positionedYStart + height / 2f

            // The duration label's bottom sits axisOffset above the center line.
            val durationTopLeft = Offset(
                x = centerX - durationLayoutResult.size.width / 2f,
                y = lineY - durationLayoutResult.size.height - axisOffset,
            )
            withTransform(
                transformBlock = {
                    translate(left = durationTopLeft.x, top = durationTopLeft.y)
                },
            ) {
                // The translated origin is the text's top-left, so the rectangle pads the text by
                // axisOffset on every side.
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(
                        width = durationLayoutResult.size.width + axisOffset * 2f,
                        height = durationLayoutResult.size.height + axisOffset * 2f,
                    ),
                    cornerRadius = CornerRadius(axisOffset),
                )
                drawText(
                    textLayoutResult = durationLayoutResult,
                    color = textColor,
                    drawStyle = textStyle,
                )
            }

            // The BPM label starts axisOffset below the center line and, unlike the duration, has
            // no background rectangle.
            val bpmTopLeft = Offset(
                x = centerX - bpmLayoutResult.size.width / 2f,
                y = lineY + axisOffset,
            )
            withTransform(
                transformBlock = {
                    translate(left = bpmTopLeft.x, top = bpmTopLeft.y)
                },
            ) {
                drawText(
                    textLayoutResult = bpmLayoutResult,
                    color = textColor,
                    drawStyle = textStyle,
                )
            }
        }
    }
}
