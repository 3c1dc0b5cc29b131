/*
 * Draws two measurement overlays on a Compose Canvas. RulerView takes a start and an end point and
 * draws a dashed line between them, an offset horizontal and vertical axis with end ticks, a label
 * at each axis midpoint and a popup beside the end point. ArrhythmiaRulerView, reached through the
 * Parallel and MiniHolter wrappers, uses the horizontal distance from start to end as a spacing.
 * It repeats vertical lines at that spacing across a waveform stacked in lanes of a given height,
 * carrying the pattern into the lanes above and below, and labels the spacing in milliseconds and
 * BPM. Lane placement comes from remembered state built from the start point, the lane height and
 * the optional scroll state's scrollPosition.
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
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import vet.inpulse.krafiks.WaveformScrollState
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Draws a measurement between start and end, both in canvas pixels, with dimension labels; the
 * three text callbacks receive signed values, so they are negative when end is left of or above
 * start.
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
    xAxisText: @Composable (Float) -> String = { it.toString() },
    yAxisText: @Composable (Float) -> String = { it.toString() },
    popupText: @Composable (Size) -> String = { it.toString() },
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // A signed vector from start to end; its signs pick which side of the measured box the axes
    // and labels go on.
    val size = end - start

    val axisOffset = 4.dp.px(density)
    // The axes sit just outside the box, on the side of start away from end. For start (100,100)
    // and end (200,50), size is (100,-50), so axisOffsetX is -axisOffset (y axis left of start)
    // and axisOffsetY is +axisOffset (x axis below start). A zero component gives sign 0, so that
    // axis is not offset.
    val axisOffsetX = -axisOffset * sign(size.x)
    val axisOffsetY = -axisOffset * sign(size.y)

    val backgroundColor = MaterialTheme.colorScheme.background.copy(alpha = 0.4f)

    // The callbacks are composable, so they must be called here in composition; the Canvas draw
    // lambda is not a composable scope.
    val popupTextRes = popupText(Size(size.x, size.y))
    val yAxisTextRes = yAxisText(size.y)
    val xAxisTextRes = xAxisText(size.x)

    Canvas(modifier = modifier) {


        // With start equal to end there is nothing to measure, so no line, axis or label is drawn.
        if (size == Offset.Zero) return@Canvas

        // With no bounds given, clipRect clips to the canvas size, so labels pushed past the edge
        // are cut off rather than spilling over.
        clipRect {
            val dashedPathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)

            //dashed connection between points
            drawLine(
                color = lineColor,
                start = start,
                end = end,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = dashedPathEffect
            )

            //draw x axis
            val startXPoint = Offset(start.x, start.y + axisOffsetY)
            // The x axis runs from start.x to end.x at start's height, shifted by axisOffsetY.
            val endXPoint = Offset(end.x, start.y + axisOffsetY)

            drawLine(
                color = lineColor,
                start = startXPoint,
                end = endXPoint,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )
            // The end ticks are vertical and run from start.y to twice the offset. They cross the
            // x axis, which lies halfway along them.
            drawLine(
                color = lineColor,
                start = Offset(start.x, start.y),
                end = Offset(start.x, start.y + axisOffsetY * 2),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )
            drawLine(
                color = lineColor,
                start = Offset(end.x, start.y),
                end = Offset(end.x, start.y + axisOffsetY * 2),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )
            //draw y axis
            val startYPoint = Offset(start.x + axisOffsetX, start.y)
            // The y axis runs from start.y to end.y at start.x, shifted by axisOffsetX. The next
            // two lines are its horizontal end ticks.
            val endYPoint = Offset(start.x + axisOffsetX, end.y)

            drawLine(
                color = lineColor,
                start = startYPoint,
                end = endYPoint,
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )
            drawLine(
                color = lineColor,
                start = Offset(start.x, start.y),
                end = Offset(start.x + axisOffsetX * 2, start.y),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )
            drawLine(
                color = lineColor,
                start = Offset(start.x, end.y),
                end = Offset(start.x + axisOffsetX * 2, end.y),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )

            // The axis midpoints anchor the axis labels drawn below.
            val yLineMidpoint = startYPoint + (endYPoint - startYPoint) / 2f
            val xLineMidpoint = startXPoint + (endXPoint - startXPoint) / 2f

            //popup
            val popupLayoutResult = measurer.measure(
                text = popupTextRes,
                style = popupTextStyle,
            )

            // The popup always sits above end.y. Horizontally, when size.x > 0 and the text is
            // wider than 4*axisOffset, min picks 2*axisOffset, so the popup starts just right of
            // end. When size.x < 0, min picks -width - 2*axisOffset, so the popup ends just left
            // of end.
            withTransform(
                transformBlock = {
                    translate(
                        left = end.x + min(
                            sign(size.x) * popupLayoutResult.size.width - axisOffset * 2f,
                            axisOffset * 2f
                        ),
                        top = end.y - popupLayoutResult.size.height - axisOffset * 2f
                    )
                },
            ) {
                // Each label gets a background padded by axisOffset on every side; drawing at
                // (-axisOffset, -axisOffset) offsets it from the text origin at (0,0). copy sets
                // this alpha to 0.7, replacing the 0.4 set above.
                drawRoundRect(
                    color = backgroundColor.copy(alpha = 0.7f),
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(
                        width = popupLayoutResult.size.width + axisOffset * 2,
                        height = popupLayoutResult.size.height + axisOffset * 2
                    ),
                    cornerRadius = CornerRadius(axisOffset, axisOffset),
                )
                drawText(
                    textLayoutResult = popupLayoutResult,
                    color = lineColor
                )
            }

            //y axis label, placed beside the y axis
            val yAxisTextLayoutResult = measurer.measure(
                text = yAxisTextRes,
                style = axisTextStyle,
            )

            // The y label is centred vertically on the axis midpoint. With size.x > 0, left is
            // mid.x - width - axisOffset, which puts the text left of the axis. With size.x < 0
            // and the text wider than 2*axisOffset, max picks -axisOffset, which puts the text
            // right of the axis.
            withTransform(
                transformBlock = {
                    translate(
                        left = yLineMidpoint.x - max(
                            sign(size.x) * yAxisTextLayoutResult.size.width + axisOffset,
                            -axisOffset
                        ),
                        top = yLineMidpoint.y - yAxisTextLayoutResult.size.height / 2f
                    )
                },
            ) {
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(
                        width = yAxisTextLayoutResult.size.width + axisOffset * 2,
                        height = yAxisTextLayoutResult.size.height + axisOffset * 2
                    ),
                    cornerRadius = CornerRadius(axisOffset, axisOffset),
                )
                drawText(
                    textLayoutResult = yAxisTextLayoutResult,
                    color = lineColor
                )
            }

            //x axis label, placed beside the x axis
            val xAxisTextLayoutResult = measurer.measure(
                text = xAxisTextRes,
                style = axisTextStyle,
            )

            // The x label is centred horizontally. With size.y > 0 its top is mid.y - height -
            // axisOffset, above the axis, which then lies above start. With size.y < 0 and the
            // text taller than 2*axisOffset, its top is mid.y + axisOffset, below the axis.
            withTransform(
                transformBlock = {
                    translate(
                        left = xLineMidpoint.x - xAxisTextLayoutResult.size.width / 2f,
                        top = xLineMidpoint.y - max(
                            sign(size.y) * xAxisTextLayoutResult.size.height + axisOffset,
                            -axisOffset
                        )
                    )
                },
            ) {
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(
                        width = xAxisTextLayoutResult.size.width + axisOffset * 2,
                        height = xAxisTextLayoutResult.size.height + axisOffset * 2
                    ),
                    cornerRadius = CornerRadius(axisOffset, axisOffset),
                )
                drawText(
                    textLayoutResult = xAxisTextLayoutResult,
                    color = lineColor
                )
            }
        }
    }
}

/**
 * This variant has no scroll state, so every lane calculation below uses a scroll position of 0.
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
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall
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
    axisTextStyle = axisTextStyle
)

/**
 * This variant's lane calculations follow waveformScrollState.scrollPosition.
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
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall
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
    axisTextStyle = axisTextStyle
)

/**
 * The waveform is laid out in horizontal lanes, each height pixels tall; the vertical lines
 * continue from the end of one lane into the next. Only the horizontal distance between start and
 * end is measured; end.y is never read.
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
    axisTextStyle: TextStyle = MaterialTheme.typography.bodySmall
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    val sizeInterval = end - start

    // This is the grid spacing and the measured span; its sign is dropped, so dragging left or
    // right gives the same grid.
    val absoluteXInterval = abs(sizeInterval.x)

    val axisOffset = 4.dp.px(density)

    val backgroundColor = MaterialTheme.colorScheme.background.copy(alpha = 0.4f)
    val textColor = MaterialTheme.colorScheme.onSurface

    val textStyle = SpanStyle(
        fontWeight = FontWeight.Bold,
        fontStyle = MaterialTheme.typography.bodyMedium.fontStyle
    ).drawStyle

    // This is the start point's y in unscrolled content coordinates. The remember key is start
    // alone, so the scroll position used is the one read when start last changed.
    val startAbsolutY = remember(start) {
        (waveformScrollState?.scrollPosition ?: 0) + start.y
    }
    // This is the lane of the whole content that holds start, for example 550 / 200 gives lane 2.
    val absolutStartLane by remember(startAbsolutY, height) {
        derivedStateOf { floor(startAbsolutY / height).toInt() }
    }
    // This is the lane currently at the top of the view.
    val lanesOffset by remember(waveformScrollState, height) {
        derivedStateOf { (floor((waveformScrollState?.scrollPosition ?: 0) / height)).toInt() }
    }
    // This is the lane holding start, counted from the top of the view.
    val laneIndex by remember(absolutStartLane, lanesOffset) {
        derivedStateOf { absolutStartLane - lanesOffset }
    }

    // This is the screen y of the top of start's lane. For height 200, scroll 450 and start.y 100,
    // laneIndex is 2 - 2 = 0 and the value is 0 - 50 = -50, so the lane spans -50 to 150 and
    // contains start.y.
    val positionedYStart by remember(waveformScrollState, height, laneIndex) {
        derivedStateOf { (laneIndex * height) - ((waveformScrollState?.scrollPosition ?: 0) % height) }
    }
    val positionedYEnd by remember(positionedYStart, height) {
        derivedStateOf { (positionedYStart + height) }
    }

    Canvas(modifier = modifier) {

        // Spans under 10 px draw nothing. This also keeps the loop counts below, which divide by
        // the span, from growing without bound.
        if (absoluteXInterval < 10f) return@Canvas

        clipRect {

            // These hold the leftmost and rightmost line x of the last lane drawn, so the next
            // lane can continue the spacing.
            var copyXStart = 0f
            var copyXEnd = 0f
            // The lines go leftward from start.x inside start's lane. For start.x 250 and spacing
            // 100, the loop runs 0..2 and draws x = 250, 150, 50.
            for (line in 0..(floor(start.x / absoluteXInterval).toInt())) {
                val currentXOffset = (line * absoluteXInterval)
                val positionedXOffsetInGrid = (start.x - currentXOffset)
                drawLine(
                    color = lineColor,
                    start = Offset(
                        x = positionedXOffsetInGrid,
                        y = positionedYStart,
                    ),
                    end = Offset(
                        x = positionedXOffsetInGrid,
                        y = positionedYEnd,
                    ),
                    strokeWidth = strokeWidth,
                    cap = cap,
                    pathEffect = pathEffect
                )
                copyXStart = positionedXOffsetInGrid
            }

            // Lanes above start's lane are visible, so the pattern is carried up one lane at a
            // time.
            if (positionedYStart > 0) {
                for (line in 1..ceil(positionedYStart / height).toInt()) {
                    // The next line left of copyXStart is spacing - copyXStart past the left edge,
                    // so it goes that far in from the previous lane's right edge. For width 1000,
                    // spacing 300 and copyXStart 50, xOffsetFromEnd is 750, and the lines are 750,
                    // 450 and 150.
                    val lastXOffset = sizeInterval.x - copyXStart
                    val xOffsetFromEnd = size.width - lastXOffset
                    // The n-th lane above starts n lane heights above start's lane.
                    val newStart = positionedYStart - line * height
                    val newEnd = newStart + height

                    for (line in 0..floor(xOffsetFromEnd / absoluteXInterval).toInt()) {
                        val currentXOffset = (line * absoluteXInterval)
                        val positionedXOffsetInGrid = xOffsetFromEnd - currentXOffset
                        drawLine(
                            color = lineColor,
                            start = Offset(
                                x = positionedXOffsetInGrid,
                                y = newStart,
                            ),
                            end = Offset(
                                x = positionedXOffsetInGrid,
                                y = newEnd,
                            ),
                            strokeWidth = strokeWidth,
                            cap = cap,
                            pathEffect = pathEffect
                        )
                        // This updates per line, so after each lane it holds that lane's leftmost
                        // line, which the next lane above continues from.
                        copyXStart = positionedXOffsetInGrid
                    }
                }
            }

            // The lines go rightward from start.x to the canvas width, in start's lane.
            for (line in 0..(floor((size.width - start.x) / absoluteXInterval).toInt())) {
                val currentXOffset = (line * absoluteXInterval)
                val positionedXOffsetInGrid = (start.x + currentXOffset)
                drawLine(
                    color = lineColor,
                    start = Offset(
                        x = positionedXOffsetInGrid,
                        y = positionedYStart,
                    ),
                    end = Offset(
                        x = positionedXOffsetInGrid,
                        y = positionedYEnd,
                    ),
                    strokeWidth = strokeWidth,
                    cap = cap,
                    pathEffect = pathEffect
                )
                copyXEnd = positionedXOffsetInGrid
            }

            // Lanes below start's lane are visible. For each one, the line after copyXEnd wraps to
            // the left edge at copyXEnd + spacing - width, then repeats rightward.
            if (positionedYEnd < size.height) {
                for (line in 0 until ceil((size.height - positionedYEnd) / height).toInt()) {
                    val lastXOffset = size.width - copyXEnd
                    val xOffsetFromStart = sizeInterval.x - lastXOffset
                    val newStart = positionedYEnd + line * height
                    val newEnd = newStart + height
                    for (line in 0..floor((size.width - xOffsetFromStart) / absoluteXInterval).toInt()) {
                        val currentXOffset = (line * absoluteXInterval)
                        val positionedXOffsetInGrid = (xOffsetFromStart + currentXOffset)
                        drawLine(
                            color = lineColor,
                            start = Offset(
                                x = positionedXOffsetInGrid,
                                y = newStart,
                            ),
                            end = Offset(
                                x = positionedXOffsetInGrid,
                                y = newEnd,
                            ),
                            strokeWidth = strokeWidth,
                            cap = cap,
                            pathEffect = pathEffect
                        )
                        copyXEnd = positionedXOffsetInGrid
                    }
                }
            }

            //~center line for measurements
            drawLine(
                color = lineColor,
                start = Offset(
                    x = start.x,
                    y = (positionedYStart + height / 2f),
                ),
                end = Offset(
                    x = end.x,
                    y = (positionedYStart + height / 2f),
                ),
                strokeWidth = strokeWidth,
                cap = cap,
                pathEffect = pathEffect
            )

            //~duration and BPM labels
            val durationInMs = (((absoluteXInterval / pixelsPerSample) / samplingFrequency) * 1000)
                .roundToInt()
            // 60000 ms per minute divided by the period gives beats per minute, for example 400 ms
            // gives 150 BPM. A zero duration shows 0 and avoids dividing by zero.
            val bpm = if (durationInMs > 0) (60000f / durationInMs).roundToInt() else 0
            // Duration = span / pixelsPerSample samples / samplingFrequency seconds, times 1000.
            // For example, 250 px at 2.5 px per sample is 100 samples, and at 250 Hz that is 400
            // ms.
            val durationText = "$durationInMs ms"
            val bpmText = "$bpm BPM"

            val durationLayoutResult = measurer.measure(
                text = durationText,
                style = axisTextStyle,
            )
            val bpmLayoutResult = measurer.measure(
                text = bpmText,
                style = axisTextStyle,
            )

            // Both labels are centred between start.x and end.x on the lane's centre line.
            val xTextCenterPosition = (start.x + sizeInterval.x / 2f)
            val yTextCenterPosition = (positionedYStart + (height / 2f))

            // The duration label's top-left is placed so its bottom sits axisOffset above the
            // centre line.
            val topLeftAbsoluteOffsetText = Offset(
                x = xTextCenterPosition - durationLayoutResult.size.width / 2f,
                y = yTextCenterPosition - durationLayoutResult.size.height - axisOffset
            )

            withTransform(
                transformBlock = { translate(topLeftAbsoluteOffsetText.x, topLeftAbsoluteOffsetText.y) },
            ) {
                // Only the duration label gets a background box, padded by axisOffset around the
                // text.
                drawRoundRect(
                    color = backgroundColor,
                    topLeft = Offset(-axisOffset, -axisOffset),
                    size = Size(
                        width = durationLayoutResult.size.width + axisOffset * 2,
                        height = durationLayoutResult.size.height + axisOffset * 2
                    ),
                    cornerRadius = CornerRadius(axisOffset, axisOffset),
                )
                drawText(
                    textLayoutResult = durationLayoutResult,
                    color = textColor,
                    drawStyle = textStyle
                )
            }

            // The BPM label's top sits axisOffset below the centre line.
            val topLeftAbsoluteOffsetBpmText = Offset(
                x = xTextCenterPosition - bpmLayoutResult.size.width / 2f,
                y = yTextCenterPosition + axisOffset
            )

            withTransform(
                transformBlock = {
                    translate(topLeftAbsoluteOffsetBpmText.x, topLeftAbsoluteOffsetBpmText.y)
                },
            ) {
                // The BPM label is drawn without a background box, in the same text colour and
                // draw style as the duration label.
                drawText(
                    textLayoutResult = bpmLayoutResult,
                    color = textColor,
                    drawStyle = textStyle
                )
            }

        }
    }
}
