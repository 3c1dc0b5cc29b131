/*
 * Renders one ECG complex as a line chart and overlays draggable marker bars whose moves are
 * reported back to the caller. EcgComplexChart maps sample indices to x with speed /
 * samplingFrequency and values to y with gain. It sizes both axes to the measured view so that one
 * unit spans the same number of pixels horizontally and vertically. It then stacks two XYGraph
 * layers on the same axes: grid and signal below, bars above. Each bar keeps its own position
 * while dragged, turns pixel drags into chart units and calls back with a sample index or an
 * unscaled value, while a single tracked active key lets one hovered or dragged bar dim the others
 * through barHighlight.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.utils.customHoverIcon

private val logger = appLogModule.getLogger("EcgComplexChart")

/**
 * ECG mornology complex chart.
 *
 * @param modifier The [Modifier] to be applied to the chart.
 * @param data The [EcgComplexChartData].
 * @param speed The graphic speed (to position the markers on the x-axis).
 * @param gain The gain factor applied to the signal values (to position the markers on the y-axis).
 * @param samplingFrequency The ECG signal sampling frequency.
 * @param onVerticalBarChanged The callback called when a vertical marker is moved.
 * @param onHorizontalBarChanged The callback called when a horizontal marker is moved.
 */
@Composable
fun EcgComplexChart(
    modifier: Modifier,
    data: EcgComplexChartData,
    speed: Int,
    gain: Int,
    samplingFrequency: Float,
    onVerticalBarChanged: (EcgMorphologyComplexMarkerType, Int) -> Unit,
    onHorizontalBarChanged: (EcgMorphologyComplexParameterType, Float) -> Unit,
) {
    when {
        // Checked first because min() and max() further down throw on an empty list; an empty
        // signal shows only the centered no-charts message.
        data.signal.isEmpty() -> Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(Res.string.no_charts_available),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        else -> with(data) {
            // Keyed to data, so a new data object yields a new signal state and every remember
            // keyed on complexData below recomputes.
            val complexData by remember(data) {
                derivedStateOf { signal }
            }
            // Stays null until the first positive measured size; until then the axis uses its
            // default and the marker layer draws nothing.
            var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }
            // Converts a sample index to the x unit; for example speed 25 and samplingFrequency
            // 500 give 0.05 per sample.
            val sampleIndexToMillisecondsFactor by remember(speed, samplingFrequency) {
                derivedStateOf {
                    speed / samplingFrequency
                }
            }
            // X of the last sample, which is the right end of the signal; 1000 samples at 0.05
            // give 999 × 0.05 = 49.95.
            val maxHorizontal by remember(complexData, sampleIndexToMillisecondsFactor) {
                derivedStateOf {
                    (complexData.lastIndex * sampleIndexToMillisecondsFactor)
                }
            }
            // Extremes are taken after gain so they match the y values of chartPoints and the
            // limits used by the bars.
            val minVertical by remember(complexData, gain) {
                derivedStateOf {
                    (complexData.min() * gain)
                }
            }
            val maxVertical by remember(complexData, gain) {
                derivedStateOf {
                    (complexData.max() * gain)
                }
            }
            val graphicAxis by remember(
                viewSize,
                maxHorizontal,
                minVertical,
                maxVertical,
            ) {
                derivedStateOf {
                    // The default axis is used when the view has not been measured yet or reports
                    // a non-positive size.
                    val default = GraphicAxis.default()
                    val (width, height) = viewSize ?: return@derivedStateOf default
                    if (width <= 0 || height <= 0) return@derivedStateOf default

                    // Adds 10% headroom and rounds up, with 11 as the smallest span so a flat or
                    // tiny signal still gets a usable axis.
                    val offSetCoefficient = 1.1f
                    val horizontalAxisSize = ceil(maxHorizontal * offSetCoefficient)
                        .coerceAtLeast(11f)
                    val verticalAxisSize =
                        ceil((maxVertical - minVertical) * offSetCoefficient)
                            .coerceAtLeast(11f)
                    val aspectRatio = width.toFloat() / height.toFloat()
                    val signalSizeRatio = horizontalAxisSize / verticalAxisSize
                    val centerFactor = signalSizeRatio / aspectRatio
                    // Widens whichever span is too short so that horizontal span / vertical span
                    // equals width / height; one unit then covers the same pixels on both axes.
                    // Example: a 1000×500 view (ratio 2) with spans 440 and 110 (ratio 4) gives
                    // centerFactor 2, so the vertical span becomes 220.
                    val (finalHorizontalAxisSize, finalVerticalAxisSize) = when {
                        signalSizeRatio > aspectRatio -> horizontalAxisSize to
                                (verticalAxisSize * centerFactor)

                        else -> (horizontalAxisSize / centerFactor) to verticalAxisSize
                    }

                    // Centers the signal horizontally: with span 440 and maxHorizontal 400 the
                    // padding is 20 on each side, giving -20..420.
                    val horizontalCenteredPoint = (finalHorizontalAxisSize - maxHorizontal) / 2f
                    val graduatedHorizontalRange =
                        -horizontalCenteredPoint..(-horizontalCenteredPoint + finalHorizontalAxisSize)
                    val signalVerticalRange = maxVertical - minVertical
                    // When the signal is shorter than the axis, equal padding goes above and below
                    // it; a 220 span around a signal from -50 to 150 (range 200) gives -60..160.
                    val verticalRange = when (signalVerticalRange < finalVerticalAxisSize) {
                        true -> {
                            val centeredPoint =
                                (finalVerticalAxisSize - signalVerticalRange) / 2f
                            (minVertical - centeredPoint)..(minVertical - centeredPoint + finalVerticalAxisSize)
                        }

                        else -> {
                            // Place the origin according to the min/max ratio of the signal
                            val originToMinValuePadding = minVertical / maxVertical
                            val originPaddingFactor = finalVerticalAxisSize * originToMinValuePadding
                            originPaddingFactor..(originPaddingFactor + finalVerticalAxisSize)
                        }
                    }
                    // The vertical range is passed first, then the horizontal one.
                    GraphicAxis(
                        verticalRange,
                        graduatedHorizontalRange
                    )
                }
            }
            val chartPoints by remember(
                complexData,
                sampleIndexToMillisecondsFactor,
                gain,
            ) {
                derivedStateOf {
                    // One point per sample in the same units as the axes, x = index × factor and y
                    // = value × gain, so the line and the bars share one coordinate system.
                    complexData.mapIndexed { index, value ->
                        Point(
                            x = index * sampleIndexToMillisecondsFactor,
                            y = value * gain
                        )
                    }
                }
            }
            val acquisitionColors = acquisitionColorsStyle.current
            val density = LocalDensity.current
            // Remembered per density so the same lambda is reused; zero-size layout passes are
            // ignored, so viewSize keeps its last real size.
            val onSizedChanged = remember(density) {
                { size: IntSize ->
                    if (size.width > 0 && size.height > 0) {
                        viewSize = SizeAndDensity(
                            widthPx = size.width,
                            heightPx = size.height,
                            density = density,
                        )
                    }
                }
            }
            // Only one marker can be highlighted at a time. We track the active key here and
            // broadcast it so the other markers can dim themselves.
            var activeBarKey by remember { mutableStateOf<Any?>(null) }

            // Both graphs fill the same Box with identical axes, so the marker layer lines up
            // exactly with the grid and the signal drawn under it.
            Box(
                modifier = modifier.onSizeChanged(onSizedChanged),
                contentAlignment = Alignment.Center,
            ) {
                // Bottom layer: grid lines and the signal trace, with all axis labels and titles
                // suppressed.
                XYGraph(
                    graphicAxis.horizontalAxis,
                    graphicAxis.verticalAxis,
                    modifier = Modifier.fillMaxSize(),
                    xAxisLabels = {},
                    xAxisTitle = {},
                    yAxisLabels = {},
                    horizontalMajorGridLineStyle = LineStyle(
                        brush = SolidColor(acquisitionColors.grid)
                    ),
                    horizontalMinorGridLineStyle = LineStyle(
                        brush = SolidColor(acquisitionColors.grid)
                    ),
                    verticalMajorGridLineStyle = LineStyle(
                        brush = SolidColor(acquisitionColors.grid)
                    ),
                    verticalMinorGridLineStyle = LineStyle(
                        brush = SolidColor(acquisitionColors.grid)
                    ),
                ) {
                    // The tween animates the trace when chartPoints changes.
                    LinePlot(
                        data = chartPoints,
                        lineStyle = LineStyle(
                            brush = SolidColor(acquisitionColors.nibpOsc),
                            strokeWidth = 2.dp
                        ),
                        animationSpec = tween(),
                    )
                }
                // Top layer has no grid lines, so it adds only the bars over the bottom layer.
                XYGraph(
                    graphicAxis.horizontalAxis,
                    graphicAxis.verticalAxis,
                    modifier = Modifier.fillMaxSize(),
                    xAxisLabels = {},
                    xAxisTitle = {},
                    yAxisLabels = {},
                    horizontalMajorGridLineStyle = null,
                    horizontalMinorGridLineStyle = null,
                    verticalMajorGridLineStyle = null,
                    verticalMinorGridLineStyle = null,
                ) {
                    // Without a measured size there are no pixel factors, so no bars are drawn.
                    val (width, height) = viewSize ?: return@XYGraph
                    // Each bar spans 90% of the view in its own direction, which sets how many 10
                    // dp dots it gets.
                    val viewHeight = height * 0.9f
                    val viewWidth = width * 0.9f
                    val horizontalMillisecondsLength =
                        graphicAxis.horizontalRange.let { it.endInclusive - it.start }
                    // Pixels per x unit across the full view width; horizontal bars also use it
                    // for vertical drags because the axis fitting made both scales equal.
                    val horizontalPixelPerMilliseconds = width / horizontalMillisecondsLength
                    val verticalMillivoltsLength =
                        graphicAxis.verticalRange.let { it.endInclusive - it.start }
                    // Each bar is keyed by its type; activeBarKey and the remember calls below use
                    // that key.
                    data.bars.forEach { marker ->
                        val key = when (marker) {
                            is EcgComplexChartBar.Vertical -> marker.type
                            is EcgComplexChartBar.Horizontal -> marker.type
                        }
                        // A bar dims only while some other bar is active; with no active bar none
                        // is dimmed, and the active bar itself never is.
                        val isDimmed = activeBarKey != null && activeBarKey != key
                        // Going inactive clears the key only if this bar still holds it, so a bar
                        // that loses hover after another became active does not wipe the other
                        // bar's highlight.
                        val onActiveChange = remember(key) {
                            { active: Boolean ->
                                when {
                                    active -> activeBarKey = key
                                    activeBarKey == key -> activeBarKey = null
                                }
                            }
                        }
                        when (marker) {
                            is EcgComplexChartBar.Vertical -> {
                                // The bar's sample index converted to x units.
                                val milliseconds =
                                    marker.index * sampleIndexToMillisecondsFactor
                                // Maps a dragged x position back to the nearest sample index
                                // inside the signal; with factor 0.05, 12.34 gives 246.8, which
                                // rounds to 247, and values past either end clamp to 0 or
                                // lastIndex.
                                val onChanged = remember(
                                    sampleIndexToMillisecondsFactor,
                                    complexData,
                                    onVerticalBarChanged,
                                    marker
                                ) {
                                    { millisecondsOffset: Float ->
                                        val newCount =
                                            (millisecondsOffset / sampleIndexToMillisecondsFactor)
                                                .roundToInt()
                                                .coerceIn(0, complexData.lastIndex)

                                        onVerticalBarChanged(marker.type, newCount)
                                    }
                                }

                                verticalBar(
                                    xMilliseconds = milliseconds,
                                    name = marker.name,
                                    namePlacement = marker.namePlacement,
                                    color = marker.color,
                                    pixelPerMilliseconds = horizontalPixelPerMilliseconds,
                                    signalHeight = viewHeight,
                                    verticalLength = verticalMillivoltsLength,
                                    minVertical = minVertical,
                                    maxVertical = maxVertical,
                                    maxHorizontal = maxHorizontal,
                                    onChange = onChanged,
                                    isDimmed = isDimmed,
                                    onActiveChange = onActiveChange,
                                )
                            }

                            is EcgComplexChartBar.Horizontal -> {
                                // Horizontal bars pass the value straight through because
                                // horizontalBar already divides out the gain.
                                val onChanged = remember(
                                    onHorizontalBarChanged,
                                    marker
                                ) {
                                    { millivoltsOffset: Float ->
                                        onHorizontalBarChanged(
                                            marker.type,
                                            millivoltsOffset
                                        )
                                    }
                                }
                                horizontalBar(
                                    yMillivolts = marker.value,
                                    name = marker.name,
                                    namePlacement = marker.namePlacement,
                                    color = marker.color,
                                    gain = gain,
                                    pixelPerMilliseconds = horizontalPixelPerMilliseconds,
                                    signalWidth = viewWidth,
                                    horizontalLength = horizontalMillisecondsLength,
                                    minVertical = minVertical,
                                    maxVertical = maxVertical,
                                    maxHorizontal = maxHorizontal,
                                    onChange = onChanged,
                                    isDimmed = isDimmed,
                                    onActiveChange = onActiveChange,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * XYGraphScope extension that draws a draggable vertical marker bar on the chart.
 *
 * @param xMilliseconds The input bar initial position (in milliseconds).
 * @param name The label for the input marker.
 * @param namePlacement Where the label is placed relative to the bar.
 * @param color The color of the marker.
 * @param pixelPerMilliseconds The horizontal-axis conversion factor from pixel to milliseconds.
 * @param signalHeight The height of the signal view (in pixels).
 * @param verticalLength The length of the vertical axis.
 * @param minVertical The min value of the vertical axis.
 * @param maxVertical The max value of the vertical axis.
 * @param maxHorizontal The max value of the horizontal axis (in milliseconds)
 * @param onChange The callback when the bar changed.
 * @param isDimmed Whether the bar is drawn dimmed.
 * @param onActiveChange The callback when the bar becomes hovered/dragged or not.
 */
@Composable
fun XYGraphScope<Float, Float>.verticalBar(
    xMilliseconds: Float,
    name: String,
    namePlacement: EcgComplexChartBar.VerticalNamePlacement,
    color: Color,
    pixelPerMilliseconds: Float,
    signalHeight: Float,
    verticalLength: Float,
    minVertical: Float,
    maxVertical: Float,
    maxHorizontal: Float,
    onChange: (Float) -> Unit,
    isDimmed: Boolean = false,
    onActiveChange: (Boolean) -> Unit = {},
) {
    val symbolSize = 10.dp
    val padSize = 2.dp

    // Local x of the bar as drawn; it follows xMilliseconds except while a drag is in progress.
    var currentXMilliseconds by remember { mutableStateOf(xMilliseconds) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    // hasMoved pauses the sync effect below during a drag, while isDragged feeds the highlight.
    val hasMoved by derivedStateOf {
        dragState == DragState.Drag
    }
    val interactionSource = remember { MutableInteractionSource() }
    // Hovering any dot of the bar counts, since every dot symbol shares this interaction source.
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isDragged by derivedStateOf {
        dragState != DragState.Idle
    }
    val isActive = isHovered || isDragged
    // Reports each change of active state to the chart, which sets or clears activeBarKey.
    LaunchedEffect(isActive) {
        onActiveChange(isActive)
    }
    val (strokeWidth, alpha, labelWeight) = barHighlight(isActive, isDimmed)
    val density = LocalDensity.current
    val signalHeightDp = with(density) { signalHeight.toDp() }

    // The bar is a dotted column with one point per 10 dp of its height, stepped up from
    // minVertical; for example 180 dp gives 18 points spaced verticalLength / 18 apart.
    val dotsCount = (signalHeightDp / symbolSize).toInt()
    val dotSize = verticalLength / dotsCount.toFloat()
    val dotsData by remember(
        currentXMilliseconds,
        minVertical,
        dotSize,
        dotsCount,
    ) {
        derivedStateOf {
            List(dotsCount) { i ->
                Point(
                    currentXMilliseconds,
                    minVertical + (dotSize * i),
                )
            }
        }
    }

    // Skip update if vertical bar is moved
    LaunchedEffect(xMilliseconds, hasMoved) {
        // Reruns when the caller's position changes or a drag ends; at drag end the bar snaps to
        // whatever xMilliseconds the caller passes at that moment.
        when (hasMoved) {
            true -> Unit
            else -> currentXMilliseconds = xMilliseconds
        }
    }

    // Total drag in pixels since drag start; the position is recomputed from the start position
    // plus this total rather than stepped per event.
    var accumulatedDragX by remember { mutableStateOf(0f) }
    var initialDragXMilliseconds by remember { mutableStateOf(currentXMilliseconds) }

    // Also runs once on entry with a zero offset, so onChange fires with the initial position
    // clamped to 0..maxHorizontal. Example: at 2.5 pixels per unit, a 50 px drag right from 100
    // gives 100 + 20 = 120.
    LaunchedEffect(accumulatedDragX) {
        val millisecondsOffset = accumulatedDragX / pixelPerMilliseconds
        val newXMilliseconds = initialDragXMilliseconds + millisecondsOffset
        currentXMilliseconds = newXMilliseconds.coerceIn(0f, maxHorizontal)
        onChange(currentXMilliseconds)
    }

    // Each dot is drawn as a hoverable, draggable Symbol that shares one interaction source and
    // drag state, so grabbing any dot moves the whole bar.
    LinePlot(
        data = dotsData,
        modifier = Modifier.padding(padSize),
        lineStyle = LineStyle(
            brush = SolidColor(color.copy(alpha = alpha)),
            strokeWidth = strokeWidth,
        ),
        symbol = {
            Symbol(
                modifier = Modifier
                    .width(16.dp)
                    .hoverable(interactionSource)
                    .customHoverIcon(
                        iconColor = MaterialTheme.colorScheme.onSurface,
                        iconRotation = 90f,
                    )
                    .pointerInput(Unit) {
                        // onDragStart records the current position and resets the offset before
                        // marking the drag, so every drag starts from where the bar is.
                        detectDragGestures(
                            onDragStart = {
                                initialDragXMilliseconds = currentXMilliseconds
                                accumulatedDragX = 0f
                                dragState = DragState.Drag
                            },
                            onDragEnd = { dragState = DragState.Idle },
                            onDragCancel = { dragState = DragState.Idle },
                        ) { change, dragAmount ->
                            change.consume()
                            // Only the x component of the drag matters for a vertical bar.
                            accumulatedDragX += dragAmount.x
                        }
                    },
                size = symbolSize
            )
        },
        animationSpec = tween(),
    )

    // TOP places the label's bottom-center at maxVertical, above the signal; BOTTOM places its
    // top-center at minVertical, below it.
    val (anchorYPosition, anchorAlign) = when (namePlacement) {
        EcgComplexChartBar.VerticalNamePlacement.TOP -> maxVertical to AnchorPoint.BottomCenter

        EcgComplexChartBar.VerticalNamePlacement.BOTTOM -> minVertical to AnchorPoint.TopCenter
    }
    XYAnnotation(
        Point(currentXMilliseconds, anchorYPosition),
        anchorAlign,
        modifier = Modifier.padding(padSize),
    ) {
        // An active bar gets a larger label on top of the heavier weight from barHighlight.
        val style = when {
            isActive -> MaterialTheme.typography.bodyLarge
            else -> MaterialTheme.typography.bodyMedium
        }
        Text(
            text = name,
            style = style,
            color = color.copy(alpha = alpha),
            fontWeight = FontWeight(labelWeight),
        )
    }
}

/**
 * Draggable horizontal bar whose position is kept in gained units so it shares the chart's y
 * scale, while the values passed in and reported out stay unscaled.
 */
@Composable
private fun XYGraphScope<Float, Float>.horizontalBar(
    yMillivolts: Float,
    name: String,
    namePlacement: EcgComplexChartBar.HorizontalNamePlacement,
    color: Color,
    gain: Int,
    pixelPerMilliseconds: Float,
    signalWidth: Float,
    horizontalLength: Float,
    minVertical: Float,
    maxVertical: Float,
    maxHorizontal: Float,
    onChange: (Float) -> Unit,
    isDimmed: Boolean = false,
    onActiveChange: (Boolean) -> Unit = {},
) {
    val symbolSize = 10.dp
    // Stored multiplied by gain; a value of 0.5 with gain 10 is drawn at 5.
    var currentYMillivolts by remember { mutableStateOf(yMillivolts * gain) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    val hasMoved by derivedStateOf {
        dragState == DragState.Drag
    }
    val interactionSource = remember { MutableInteractionSource() }
    // Hovering any dot of the bar counts, since every dot symbol shares this interaction source.
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isDragged by derivedStateOf {
        dragState != DragState.Idle
    }
    val isActive = isHovered || isDragged
    LaunchedEffect(isActive) {
        onActiveChange(isActive)
    }
    val (strokeWidth, alpha, labelWeight) = barHighlight(isActive, isDimmed)
    val density = LocalDensity.current
    val signalWidthDp = with(density) { signalWidth.toDp() }

    // One point per 10 dp of 90% of the view width, starting at x 0 and stepping horizontalLength
    // / dotsCount.
    val dotsCount = (signalWidthDp / symbolSize).toInt()
    val dotSize = horizontalLength / dotsCount.toFloat()
    val dotsData by remember(
        currentYMillivolts,
        dotSize,
        dotsCount,
    ) {
        derivedStateOf {
            List(dotsCount) { i ->
                Point(dotSize * i, currentYMillivolts)
            }
        }
    }

    // Skip update if horizontal bar is moved
    LaunchedEffect(yMillivolts, gain, hasMoved) {
        // Reruns when the caller's value or the gain changes, or when a drag ends; during a drag
        // the local position is left alone.
        when (hasMoved) {
            true -> Unit
            else -> currentYMillivolts = yMillivolts * gain
        }
    }

    // Total upward drag in pixels since drag start, so the value is recomputed from the start
    // value plus this total.
    var accumulatedDragY by remember { mutableStateOf(0f) }
    var initialDragYMillivolts by remember { mutableStateOf(currentYMillivolts) }

    // Uses the horizontal pixel factor because the axis fitting gives both axes the same pixels
    // per unit. Example: gain 10, start 5, a 25 px upward drag at 2.5 px per unit gives 15,
    // clamped to minVertical..maxVertical, and onChange receives 1.5.
    LaunchedEffect(accumulatedDragY) {
        val millivoltsOffset = accumulatedDragY / pixelPerMilliseconds
        val newYMillivolts = initialDragYMillivolts + millivoltsOffset
        currentYMillivolts = newYMillivolts.coerceIn(
            minVertical,
            maxVertical
        )
        // Dividing by gain returns the value in the caller's unscaled units.
        onChange(currentYMillivolts / gain)
    }

    LinePlot(
        data = dotsData,
        lineStyle = LineStyle(
            brush = SolidColor(color.copy(alpha = alpha)),
            strokeWidth = strokeWidth,
        ),
        symbol = {
            Symbol(
                modifier = Modifier
                    .height(16.dp)
                    .hoverable(interactionSource)
                    .customHoverIcon(
                        iconColor = MaterialTheme.colorScheme.onSurface,
                    )
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = {
                                initialDragYMillivolts = currentYMillivolts
                                accumulatedDragY = 0f
                                dragState = DragState.Drag
                            },
                            onDragEnd = { dragState = DragState.Idle },
                            onDragCancel = { dragState = DragState.Idle },
                        ) { change, dragAmount ->
                            change.consume()
                            // Subtracted because screen y grows downward while chart values grow
                            // upward.
                            accumulatedDragY -= dragAmount.y
                        }
                    },
                size = symbolSize
            )
        },
        animationSpec = tween(),
    )
    val (anchorXPosition, anchorAlign) = when (namePlacement) {
        // The label hangs below the line, with its top-left corner at x 0 or its top-right corner
        // at maxHorizontal.
        EcgComplexChartBar.HorizontalNamePlacement.LEFT -> 0f to AnchorPoint.TopLeft

        EcgComplexChartBar.HorizontalNamePlacement.RIGHT -> maxHorizontal to AnchorPoint.TopRight
    }
    XYAnnotation(
        Point(anchorXPosition, currentYMillivolts),
        anchorAlign,
    ) {
        val style = when {
            isActive -> MaterialTheme.typography.bodyLarge
            else -> MaterialTheme.typography.bodyMedium
        }
        Text(
            text = name,
            style = style,
            color = color.copy(alpha = alpha),
            fontWeight = FontWeight(labelWeight),
        )
    }
}

/**
 * Turns the two flags into animated stroke width, alpha and label weight: dimmed bars go to 1.5 dp
 * and 40% alpha, others to 2 dp and full alpha, and active bars get weight 700 against 400. Each
 * bar calls it once, so each bar animates its own values.
 */
@Composable
private fun barHighlight(
    isActive: Boolean,
    isDimmed: Boolean,
): Triple<Dp, Float, Int> {
    val targetStrokeWidth = if (isDimmed) 1.5f.dp else 2.dp
    val animatedStrokeWidth by animateDpAsState(
        targetValue = targetStrokeWidth,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "barStroke",
    )
    val animatedAlpha by animateFloatAsState(
        targetValue = if (isDimmed) 0.4f else 1f,
        label = "barAlpha"
    )
    val animatedLabelWeight by animateIntAsState(
        targetValue = if (isActive) 700 else 400,
        label = "labelWeight",
    )
    return Triple(animatedStrokeWidth, animatedAlpha, animatedLabelWeight)
}

/**
 * Sanitize a range for render ([LinePlot]).
 *
 * If the range is not finite or is narrower than [minWidth], return [default].
 *
 * @param minWidth The minimum range length.
 */
private fun ClosedFloatingPointRange<Float>.sanitizedForAxis(
    default: ClosedFloatingPointRange<Float>,
    minWidth: Float = 10f
) = when {
    // abs(x) <= Float.MAX_VALUE is false for infinities and NaN, so any non-finite end returns
    // default; a finite range such as 0f..5f with minWidth 10 also returns default.
    abs(start) <= Float.MAX_VALUE &&
            abs(endInclusive) <= Float.MAX_VALUE &&
            !((endInclusive - start) < minWidth) -> this

    else -> default
}
