/*
 * Draws one ECG complex as a line plot with draggable marker bars and reports where the user drags
 * them. EcgComplexChart turns sample indices into horizontal units with speed divided by sampling
 * frequency and multiplies samples by gain. It then fits the axis ranges to the measured view size
 * so that both axes share one pixel scale. Two XYGraph layers use the same axes: the first draws
 * the grid and the signal, and the second places each entry of data.bars through verticalBar or
 * horizontalBar. Each bar keeps its own position while dragged, sends converted values to the
 * callbacks, and takes the caller's value again once the drag ends.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
import androidx.compose.runtime.key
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
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.AcquisitionColorsStyle
import vet.inpulse.app.utils.customHoverIcon

private val logger = appLogModule.getLogger("EcgComplexChart")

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
    // With no samples there is no minimum or maximum to scale, so only a centred message is
    // composed and the function returns early.
    if (data.signal.isEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(Res.string.no_charts_available),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        return
    }

    val complexData by remember(data) {
        derivedStateOf { data.signal }
    }

    // Update at initial composition and every resize
    // Used to layout axis ranges according to data aspect ratio
    var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }

    // Horizontal units per sample. For example, speed 50 and 250 Hz give 0.2, so sample 100 is
    // drawn at x = 20.
    val sampleIndexToMillisecondsFactor by remember(samplingFrequency, speed) {
        derivedStateOf {
            speed / samplingFrequency.toFloat()
        }
    }

    // Rightmost x of the signal. The first sample sits at x = 0, so the signal spans
    // 0..maxHorizontal.
    val maxHorizontal by remember(complexData, sampleIndexToMillisecondsFactor) {
        derivedStateOf {
            (complexData.lastIndex) * sampleIndexToMillisecondsFactor
        }
    }

    // The vertical extremes are gain-scaled, in the same units as chartPoints and the bar
    // positions, so all of them can be compared directly.
    val minVertical by remember(complexData, gain) {
        derivedStateOf {
            complexData.min() * gain
        }
    }

    val maxVertical by remember(complexData, gain) {
        derivedStateOf {
            complexData.max() * gain
        }
    }

    // Recomputed whenever the view size or the signal extent changes. onSizeChanged below writes
    // viewSize, so the first real layout replaces the fallback ranges.
    val graphicAxis by remember(viewSize, maxHorizontal, minVertical, maxVertical) {
        derivedStateOf {
            val density = viewSize

            if (
                density == null
            ) {
                // Fallback ranges used only until the Box has reported its size for the first
                // time.
                GraphicAxis(
                    (-15f .. 15f),
                    (-30f .. 30f),
                )
            } else {
                val (w, h) = density
                // Adds a 10% margin around the signal and keeps each span at least 11 units, so a
                // flat or very short complex still gets a usable range.
                val offsetFactor = 1.1f

                val horizontalLength = ceil(maxHorizontal * offsetFactor).coerceAtLeast(11f)
                val verticalLength = ceil((maxVertical - minVertical) * offsetFactor).coerceAtLeast(11f)

                val aspectRatio = w.toFloat() / h
                val signalAspectRatio = horizontalLength / verticalLength

                // Widens whichever axis is too short for the view's aspect ratio. Example: a
                // 1000x500 view (ratio 2) with maxHorizontal 95 and a vertical span of 25 gives
                // lengths 105 and 28. The signal ratio is 3.75, so hSize stays 105 and vSize
                // becomes 28 × 1.875 = 52.5. One unit then covers the same pixels on both axes.
                val factor = signalAspectRatio / aspectRatio
                val (hSize, vSize) = if (signalAspectRatio > aspectRatio) {
                    horizontalLength to (verticalLength * factor)
                } else {
                    (horizontalLength / factor) to verticalLength
                }
                // Centres the signal horizontally. In the example the offset is (105 − 95) / 2 =
                // 5, giving a range of −5..100.
                val horizontalOffset = (hSize - maxHorizontal) / 2

                val horizontalRange = (-horizontalOffset..-horizontalOffset + hSize)

                val realVerticalSize = maxVertical - minVertical
                // Centres the signal vertically. With min −5 and max 20, the offset is (52.5 − 25)
                // / 2 = 13.75, giving a range of −18.75..33.75.
                val range = if (realVerticalSize < vSize) {
                    val verticalOffset = (vSize - realVerticalSize) / 2

                    (minVertical - verticalOffset .. minVertical - verticalOffset + vSize)
                } else {
                    val verticalFactor = minVertical / maxVertical

                    (vSize * verticalFactor .. vSize * verticalFactor + vSize)
                }

                // Built from the vertical range first and the horizontal range second. The
                // fallback above passes its two ranges in the same positions.
                GraphicAxis(
                    range,
                    horizontalRange,
                )
            }
        }
    }

    // One plot point per sample: x is the index times the factor and y is the sample times gain.
    val chartPoints by remember(complexData, sampleIndexToMillisecondsFactor, gain) {
        derivedStateOf {
            complexData.mapIndexed { index, point -> Point(index * sampleIndexToMillisecondsFactor, point * gain) }
        }
    }

    val acquisitionColors = AcquisitionColorsStyle.current

    // The current density is stored in SizeAndDensity together with the pixel size on every
    // resize.
    val densityProvider = key(LocalDensity.current) { LocalDensity.current }

    // Writing viewSize here invalidates graphicAxis, and through it both graph layers.
    Box(
        modifier = modifier
            .onSizeChanged { size: IntSize ->
                viewSize = SizeAndDensity(size.width, size.height, densityProvider)
            },
        contentAlignment = Alignment.Center,
    ) {
        XYGraph(
            graphicAxis.horizontalAxis,
            graphicAxis.verticalAxis,
            modifier = Modifier.fillMaxSize(),
            xAxisLabels = {},
            xAxisTitle = {},
            yAxisLabels = {},
            horizontalMajorGridLineStyle = LineStyle(brush = SolidColor(acquisitionColors.grid)),
            horizontalMinorGridLineStyle = LineStyle(brush = SolidColor(acquisitionColors.grid)),
            verticalMajorGridLineStyle = LineStyle(brush = SolidColor(acquisitionColors.grid)),
            verticalMinorGridLineStyle = LineStyle(brush = SolidColor(acquisitionColors.grid)),
        ) {
            // A zero-length tween shows new points at once instead of animating from the previous
            // data.
            LinePlot(
                data = chartPoints,
                lineStyle = LineStyle(
                    brush = SolidColor(acquisitionColors.nibpOsc),
                    strokeWidth = 2.dp,
                ),
                animationSpec = tween(0),
            )
        }

        // Draw bars and labels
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
            // Bars are not drawn until a size is known. w and h are the view's pixel size.
            val (w, h) = viewSize ?: return@XYGraph

            // Only 90% of the view's height and width is used to decide how many dots make up a
            // bar.
            val signalHeight = h * .9f
            val signalWidth = w * .9f

            val horizontalRange = graphicAxis.horizontalRange
            val horizontalLength = horizontalRange.endInclusive - horizontalRange.start
            // Pixels per horizontal unit. Because the ranges match the view's aspect ratio, the
            // same value also converts vertical pixels, which horizontalBar relies on.
            val pixelPerMilliseconds = w / horizontalLength

            val verticalRange = graphicAxis.verticalRange
            val verticalLength = verticalRange.endInclusive - verticalRange.start

            // Vertical bars report positions back as sample indices: the x value is divided by the
            // factor, rounded, and clamped to the signal. With a factor of 0.2, x = 20.3 gives
            // 101.5, which rounds to 102.
            data.bars.forEach { bar ->
                when (bar) {
                    is EcgComplexChartBar.Vertical -> verticalBar(
                        xMilliseconds = bar.index * sampleIndexToMillisecondsFactor,
                        name = bar.name,
                        namePlacement = bar.namePlacement,
                        color = bar.color,
                        pixelPerMilliseconds = pixelPerMilliseconds,
                        signalHeight = signalHeight,
                        verticalLength = verticalLength,
                        minVertical = minVertical,
                        maxVertical = maxVertical,
                        maxHorizontal = maxHorizontal,
                        onChange = { milliseconds ->
                            onVerticalBarChanged(
                                bar.type,
                                (milliseconds / sampleIndexToMillisecondsFactor).roundToInt().coerceIn(0, complexData.lastIndex)
                            )
                        },
                    )

                    is EcgComplexChartBar.Horizontal -> horizontalBar(
                        yMillivolts = bar.value,
                        name = bar.name,
                        namePlacement = bar.namePlacement,
                        color = bar.color,
                        gain = gain,
                        pixelPerMilliseconds = pixelPerMilliseconds,
                        signalWidth = signalWidth,
                        horizontalLength = horizontalLength,
                        minVertical = minVertical,
                        maxVertical = maxVertical,
                        maxHorizontal = maxHorizontal,
                        onChange = { value ->
                            onHorizontalBarChanged(
                                bar.type,
                                value,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws a vertical line with a draggable dot symbol on each point at one x position, plus its name
 * label. Horizontal drags on any dot move the whole bar within 0..maxHorizontal.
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
) {
    val symbolSize = 10.dp
    val verticalSpacing = 2.dp

    // Local position that follows the drag immediately. Outside a drag it is reset from
    // xMilliseconds.
    var currentXMilliseconds by remember { mutableStateOf(xMilliseconds) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    val density = key(LocalDensity.current) { LocalDensity.current }

    val dots = with(density) {
        // Number of dots that fit in signalHeight at one per symbolSize. For example, 450 px at
        // density 2 is 225 dp, which gives 22 dots from minVertical upward, spaced verticalLength
        // / 22 apart.
        val count = (signalHeight.toDp() / symbolSize).toInt()
        val step = verticalLength / count

        remember(currentXMilliseconds, minVertical, step, count) {
            derivedStateOf {
                List(count) { index ->
                    Point(
                        currentXMilliseconds,
                        minVertical + step * index,
                    )
                }
            }
        }.value
    }

    // Adopts the caller's position only when no drag is active, so a value arriving mid-drag
    // cannot make the bar jump back. When the drag ends, hasMoved changes and this effect runs
    // again to resync.
    LaunchedEffect(xMilliseconds, hasMoved) {
        if (hasMoved) return@LaunchedEffect

        currentXMilliseconds = xMilliseconds
    }

    // Dragging
    var accumulatedDragX by remember { mutableStateOf(0f) }
    // Position when the current drag began. Every drag offset is measured from it, not from the
    // last update.
    var initialDragXMilliseconds by remember { mutableStateOf(currentXMilliseconds) }

    // Runs each time the pixel total changes. The zero case is skipped, so the reset in
    // onDragStart does not report a move.
    LaunchedEffect(accumulatedDragX) {
        if (accumulatedDragX == 0f) return@LaunchedEffect

        // Keep the bar inside the signal
        val milliseconds = (initialDragXMilliseconds + accumulatedDragX / pixelPerMilliseconds).coerceIn(.0f, maxHorizontal)

        // Example: a drag starting at 40 with pixelPerMilliseconds 4 that reaches +20 px gives 45.
        // The caller is told first, then the local position follows.
        onChange(milliseconds)
        currentXMilliseconds = milliseconds
    }


    LinePlot(
        data = dots,
        lineStyle = LineStyle(
            brush = SolidColor(color),
            strokeWidth = 2.dp,
        ),
        modifier = Modifier.padding(verticalSpacing),
        animationSpec = tween(0),
        symbol = {
            // Dot
            val dragModifier = Modifier
                .width(16.dp)
                .customHoverIcon(
                    color = MaterialTheme.colorScheme.onSurface,
                    angle = 90.0f,
                )
                .pointerInput(Unit) {
                    // Every dot carries this detector, so a drag can start from any of them.
                    // onDragStart saves the start position, clears the total, and blocks external
                    // updates until the drag ends or is cancelled.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            initialDragXMilliseconds = currentXMilliseconds
                            accumulatedDragX = 0f
                            dragState = DragState.Drag
                        },
                        onDragEnd = { dragState = DragState.Idle },
                        onDragCancel = { dragState = DragState.Idle },
                    ) { change, dragAmount ->
                        change.consume()

                        // The total is a sum of raw pixel deltas, converted to axis units only in
                        // the effect above.
                        accumulatedDragX += dragAmount
                    }
                }

            Symbol(
                modifier = dragModifier,
                size = symbolSize,
            )
        },
    )

    // TOP places the label at maxVertical, anchored by its bottom edge so it sits above the bar.
    // BOTTOM places it at minVertical, anchored by its top edge so it sits below.
    val (annotationY, annotationAnchor) = when (namePlacement) {
        EcgComplexChartBar.VerticalNamePlacement.TOP -> maxVertical to AnchorPoint.BottomCenter
        EcgComplexChartBar.VerticalNamePlacement.BOTTOM -> minVertical to AnchorPoint.TopCenter
    }

    XYAnnotation(
        Point(currentXMilliseconds, annotationY),
        annotationAnchor,
        modifier = Modifier.padding(verticalSpacing),
    ) {
        // Label
        Text(
            text = name,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws a horizontal line of draggable dots at one level, plus its label. The level is held
 * gain-scaled internally and reported to onChange in ungained units.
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
) {
    val symbolSize = 10.dp

    // The incoming value is multiplied by gain so it matches the plot's vertical units. For
    // example, 1.5 at gain 10 is drawn at 15.
    var currentYMillivolts by remember { mutableStateOf(yMillivolts * gain) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    val density = key(LocalDensity.current) { LocalDensity.current }

    val dots = with(density) {
        // Dots start at x = 0 and are spaced horizontalLength / count apart, with count taken from
        // signalWidth the same way verticalBar uses signalHeight.
        val count = (signalWidth.toDp() / symbolSize).toInt()
        val step = horizontalLength / count

        remember(currentYMillivolts, step, count) {
            derivedStateOf {
                List(count) { index ->
                    Point(
                        step * index,
                        currentYMillivolts,
                    )
                }
            }
        }.value
    }

    // Also reruns when gain changes, so the bar is rescaled whenever no drag is in progress.
    LaunchedEffect(yMillivolts, gain, hasMoved) {
        if (hasMoved) return@LaunchedEffect

        currentYMillivolts = yMillivolts * gain
    }

    // Dragging
    var accumulatedDragY by remember { mutableStateOf(0f) }
    var initialDragYMillivolts by remember { mutableStateOf(currentYMillivolts) }

    // Example: a drag starting at 50 with pixelPerMilliseconds 4 that moves −20 px (upward) gives
    // 55. The result is clamped to minVertical..maxVertical, and 5.5 is reported at gain 10.
    LaunchedEffect(accumulatedDragY) {
        if (accumulatedDragY == 0f) return@LaunchedEffect

        // Screen y grows downwards; both axes share the same pixel scale
        val millivolts = (initialDragYMillivolts - accumulatedDragY / pixelPerMilliseconds)
            .coerceIn(minVertical, maxVertical)

        // Dividing by gain undoes the scaling from the start of this function, so the callback
        // receives the same units as yMillivolts.
        onChange(millivolts / gain)
        currentYMillivolts = millivolts
    }


    LinePlot(
        data = dots,
        lineStyle = LineStyle(
            brush = SolidColor(color),
            strokeWidth = 2.dp,
        ),
        modifier = Modifier,
        animationSpec = tween(0),
        symbol = {
            // Dot
            val dragModifier = Modifier
                .height(16.dp)
                .customHoverIcon(
                    color = MaterialTheme.colorScheme.onSurface,
                )
                .pointerInput(Unit) {
                    // Same drag protocol as verticalBar, but along y: the start level is saved,
                    // the total is cleared, and external updates wait until the drag finishes.
                    detectVerticalDragGestures(
                        onDragStart = {
                            initialDragYMillivolts = currentYMillivolts
                            accumulatedDragY = 0f
                            dragState = DragState.Drag
                        },
                        onDragEnd = { dragState = DragState.Idle },
                        onDragCancel = { dragState = DragState.Idle },
                    ) { change, dragAmount ->
                        change.consume()

                        accumulatedDragY += dragAmount
                    }
                }

            Symbol(
                modifier = dragModifier,
                size = symbolSize,
            )
        },
    )

    // LEFT anchors the label's top-left corner at x = 0. RIGHT anchors its top-right corner at
    // maxHorizontal. Either way the label hangs just below the line.
    val (annotationX, annotationAnchor) = when (namePlacement) {
        EcgComplexChartBar.HorizontalNamePlacement.LEFT -> 0 to AnchorPoint.TopLeft
        EcgComplexChartBar.HorizontalNamePlacement.RIGHT -> maxHorizontal to AnchorPoint.TopRight
    }

    XYAnnotation(
        Point(annotationX.toFloat(), currentYMillivolts),
        annotationAnchor,
    ) {
        // Label
        Text(
            text = name,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
