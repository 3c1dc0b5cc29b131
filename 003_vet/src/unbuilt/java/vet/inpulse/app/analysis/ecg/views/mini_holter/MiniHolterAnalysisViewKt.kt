/*
 * Shades the scrolling waveform to mark which samples a report screenshot would capture, and turns
 * that marked region into a sample range when the user asks for it. Lane width in samples comes
 * from the canvas width and pixelsPerSample. The screenshot length comes from MiniHolterMath for
 * the chosen orientation and chart line count, and together these give how many lanes the overlay
 * spans. Horizontal drags step a focused lane index, and scroll changes or drag ends animate a
 * vertical offset that lines the overlay up with the lane grid. The draw pass publishes the canvas
 * size and the bar line position, and the drag handlers and the screenshot button read them
 * afterwards.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable2D
import androidx.compose.foundation.gestures.rememberDraggable2DState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_lines
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.vertical_text
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.PageOrientation

/**
 * Shows the region of the waveform that a report screenshot will cover, lets the user drag the
 * focused lanes and pick the page orientation and the number of chart lines before attaching it.
 */
@Composable
fun MiniHolterScreenshotSizePreviewView(
    modifier: Modifier = Modifier,
    chartDataSize: Int,
    laneHeight: Float,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: Float,
    speed: Float,
    samplingFrequency: Float,
    defaultReportChartLines: Int,
    reportChartLinesOptions: List<Int>,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit,
) {
    // Known only after the draw pass below writes it and zero until then, so the lane-derived
    // values recompute once the real width arrives.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // Lane index the focused block is snapped to, counted from the top. It is saveable, and onDrag
    // wraps it into 0..drawFullLanes.
    var focusedLanePosition by rememberSaveable { mutableStateOf(0) }

    // Vertical pixel offset of the focused block. It is animated rather than set, so lane steps
    // and scroll snaps move smoothly.
    val animatedOffsetY = remember { Animatable(0f) }

    // Rewritten on each draw as lanePixelsStep * drawFullLanes. onDrag uses it as the rightward
    // drag threshold, and the button subtracts it from the canvas width to find the bar line's x.
    var firstFocusedLaneXPosition by rememberSaveable { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()

    // Number of samples that fit in one lane of the canvas
    val laneIndexesSize by remember(canvasSize, pixelsPerSample) {
        derivedStateOf { (canvasSize.width / pixelsPerSample).toInt() }
    }

    var screenshotOrientation by rememberSaveable {
        mutableStateOf(PageOrientation.LANDSCAPE)
    }
    var chartLines by rememberSaveable {
        mutableStateOf(defaultReportChartLines)
    }

    // Screenshot length in samples. Changing the orientation or chartLines through the controls
    // below rekeys this value and every value derived from it.
    val totalSamples by remember(speed, samplingFrequency, screenshotOrientation, chartLines) {
        derivedStateOf {
            MiniHolterMath.getChartSamplesByOrientation(
                animationSpeed = speed,
                samplingFrequency = samplingFrequency,
                orientation = screenshotOrientation,
                chartLines = chartLines
            )
        }
    }
    // Dragging is off when the whole chart fits in one screenshot.
    val canDrag by remember(totalSamples, chartDataSize) {
        derivedStateOf {
            chartDataSize > totalSamples
        }
    }
    // Lanes the screenshot spans, rounded up. Example: 5000 samples over 1200-sample lanes gives
    // ceil(4.17) = 5.
    val totalDrawLanes by remember(totalSamples, laneIndexesSize) {
        derivedStateOf {
            ceil(totalSamples.toFloat() / laneIndexesSize.toFloat()).toInt()
        }
    }
    // With 5 lanes this is 3. It sets the height of the focused block and is also the highest
    // focusedLanePosition onDrag allows.
    val drawFullLanes by remember(totalDrawLanes) {
        derivedStateOf {
            totalDrawLanes - 2
        }
    }
    var buttonSize by remember { mutableStateOf(IntSize.Zero) }
    // Centers the button row horizontally and keeps its bottom 8 pixels above the canvas bottom.
    // Both sizes are measured, so the row settles only after layout reports them.
    val buttonOffset by derivedStateOf {
        IntOffset(
            x = ((canvasSize.width / 2).roundToInt() - buttonSize.width / 2),
            y = canvasSize.height.roundToInt() - buttonSize.height - 8
        )
    }
    // The focused block is drawn fully transparent, so only the unfocused shading and the bar line
    // show over the waveform.
    val focusedColor = Color.Transparent
    val unfocusedColor = Color.DarkGray.copy(alpha = .5f)

    // Runs on first composition and whenever the waveform scrolls, so it also restores the offset
    // after saved state comes back. Subtracting the scroll remainder modulo laneHeight aligns the
    // block with the lane grid. Example: with laneHeight 100, scroll 250 and focused lane 1, the
    // target is -50 + 100 = 50.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        val relativePosition = waveformScrollState.scrollPosition
        val targetOffsetY =
            -(relativePosition % laneHeight) + (focusedLanePosition * laneHeight)
        animatedOffsetY.animateTo(targetOffsetY)
    }

    // Horizontal drag accumulated since the drag started or since the last lane step.
    var dragOffset by rememberSaveable { mutableFloatStateOf(0f) }

    // Only the x component is accumulated. Passing firstFocusedLaneXPosition to the right steps
    // one lane down, and passing minus half the canvas width to the left steps one lane up. Each
    // step resets the accumulator, so one long drag can step several times.
    fun onDrag(offset: Offset) {
        if (!canDrag) return
        dragOffset = dragOffset.plus(offset.x)

        if (dragOffset >= firstFocusedLaneXPosition) {
            focusedLanePosition += 1
            dragOffset = 0f
        } else if (dragOffset <= -canvasSize.width / 2) {
            focusedLanePosition -= 1
            dragOffset = 0f
        }

        // Wraps at both ends. With drawFullLanes 3, stepping down from 3 gives 0 and stepping up
        // from 0 gives 3.
        focusedLanePosition = when {
            focusedLanePosition < 0 -> drawFullLanes
            focusedLanePosition > drawFullLanes -> 0
            else -> focusedLanePosition
        }

        // This target leaves out the scroll remainder while dragging; onDragEnd adds it back.
        val targetOffsetY = focusedLanePosition * laneHeight

        // Each drag event launches its own animation. Animatable cancels the one already running,
        // so the latest target wins.
        scope.launch {
            animatedOffsetY.animateTo(targetOffsetY)
        }
    }

    // Discards leftover accumulation, so lane steps are counted from the press point.
    fun onDragStart(offset: Offset) {
        dragOffset = 0f
    }

    // Snaps to the same target the scroll effect uses, so the block lines up with the scrolled
    // lane grid. dragOffset is cleared only after the animation finishes.
    fun onDragEnd() {
        if (!canDrag) return
        val targetOffsetY =
            -(waveformScrollState.scrollPosition % laneHeight) + (focusedLanePosition * laneHeight)

        scope.launch {
            animatedOffsetY.animateTo(targetOffsetY)
            dragOffset = 0f
        }
    }

    // Drags reach onDrag both through this state and through onDragPrimary in the pointerInput
    // modifier below.
    val draggableState = rememberDraggable2DState(::onDrag)

    val borderColor = MaterialTheme.colorScheme.primary
    val scrollbarStyle = InpLocalScrollbarStyle.current
    // Vertical scroll gestures over the preview drive waveformScrollState, which in turn fires the
    // re-snap effect above. The end padding keeps the scrollbar uncovered.
    Box(
        modifier = Modifier
            .padding(end = scrollbarStyle.thickness)
            .scrollable(waveformScrollState, Orientation.Vertical)
    ) {
        // Focus view
        Canvas(
            modifier = modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(Unit) {
                    onDragPrimary(::onDragStart, ::onDragEnd, onDrag = ::onDrag)
                }
                .draggable2D(
                    state = draggableState,
                    onDragStarted = ::onDragStart,
                    onDragStopped = { onDragEnd() }
                )
        ) {
            val totalSamplesWidth = MiniHolterMath.fromSamplesToPx(totalSamples, pixelsPerSample)
            val lanePixelsStep = totalSamplesWidth / laneIndexesSize.toFloat()

            // Draws one vertical border at x in two segments. The first runs from the top down to
            // the bottom of the focused block. The second runs from two lanes below that block
            // back up to it, so together they cover the top down to the end of that two-lane band.
            fun DrawScope.onDrawBarLine(x: Float) {
                drawLine(
                    color = borderColor,
                    strokeWidth = 1.dp.toPx(),
                    start = Offset(x, 0f),
                    end = Offset(x, drawFullLanes * laneHeight + animatedOffsetY.value)
                )
                drawLine(
                    color = borderColor,
                    strokeWidth = 1.dp.toPx(),
                    start = Offset(x, (drawFullLanes + 2) * laneHeight + animatedOffsetY.value),
                    end = Offset(x, drawFullLanes * laneHeight + animatedOffsetY.value)
                )
            }

            // Writing state from the draw pass publishes the measured size to the derived values
            // and to the button offset. It triggers recomposition only when the size actually
            // changes.
            canvasSize = size
            firstFocusedLaneXPosition =
                (totalSamplesWidth / laneIndexesSize.toFloat()) * drawFullLanes

            // Steps left from the right edge by lanePixelsStep per index. For index drawFullLanes
            // the result equals the canvas width minus firstFocusedLaneXPosition.
            fun getLaneXPosition(index: Int, size: Size): Float {
                return size.width - lanePixelsStep * index
            }

            // unfocused
            drawRect(
                color = unfocusedColor,
                topLeft = Offset(getLaneXPosition(drawFullLanes, size) + 1, 0f),
                size = Size(size.width, drawFullLanes * laneHeight + animatedOffsetY.value)
            )
            // focused lanes
            drawRect(
                color = focusedColor,
                topLeft = Offset(0f, animatedOffsetY.value),
                size = Size(size.width, drawFullLanes * laneHeight)
            )
            // last lane at the right side of the canvas
            drawRect(
                color = unfocusedColor,
                topLeft = Offset(getLaneXPosition(drawFullLanes, size) + 1, (drawFullLanes + 2) * laneHeight + animatedOffsetY.value),
                size = Size(size.width, size.height)
            )

            // The shaded rectangles start one pixel right of this line so the line stays visible.
            // Right of the line, the two-lane band below the focused block is left unshaded.
            onDrawBarLine(x = getLaneXPosition(drawFullLanes, size))
        }

        Row(
            modifier = Modifier
                .onPlaced { buttonSize = it.size }
                .offset { buttonOffset },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // On click, firstLane recovers the lane index by adding the scroll remainder back to
            // the offset. With offset 50, scroll 250 and laneHeight 100, it is (50 + 50) / 100 =
            // 1. The start sample adds the samples left of the bar line, and the end is clamped to
            // chartDataSize. The range includes both ends.
            Button(
                onClick = {
                    val firstLane =
                        ((animatedOffsetY.value + waveformScrollState.scrollPosition % laneHeight) / laneHeight).roundToInt()
                    val startSample = firstLane * laneIndexesSize +
                        MiniHolterMath.fromPxToSamples(x = canvasSize.width - firstFocusedLaneXPosition, pixelsPerSample)
                    val endSample = minOf(startSample + totalSamples, chartDataSize)

                    val finalRange = startSample..endSample
                    onAttachScreenshotToReport(finalRange, screenshotOrientation, chartLines)
                },
                contentPadding = PaddingValues(8.dp)
            ) {
                Text(
                    text = stringResource(Res.string.screenshot),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Choosing an orientation rekeys totalSamples, so the lane count and the drag
            // threshold change on the next draw.
            InpTooltipView(text = stringResource(Res.string.vertical_text)) {
                InpSwitchSelectableItem(
                    isSelected = screenshotOrientation == PageOrientation.PORTRAIT, onSelectionChange = {
                        screenshotOrientation = PageOrientation.PORTRAIT
                    }, content = { PageOrientationIcon(orientation = PageOrientation.PORTRAIT) })
            }
            InpTooltipView(text = stringResource(Res.string.horizontal_text)) {
                InpSwitchSelectableItem(
                    isSelected = screenshotOrientation == PageOrientation.LANDSCAPE, onSelectionChange = {
                        screenshotOrientation = PageOrientation.LANDSCAPE
                    }, content = { PageOrientationIcon(orientation = PageOrientation.LANDSCAPE) })
            }
            // chartLines also feeds totalSamples. It starts at defaultReportChartLines and is
            // passed to the callback together with the range and orientation.
            InpTooltipView(text = stringResource(Res.string.chart_lines)) {
                LineDropDownMenuView(
                    valueItems = reportChartLinesOptions,
                    valueProducer = { lines -> "$lines" },
                    defaultValue = chartLines,
                    onValueChange = { newValue -> chartLines = newValue })
            }
        }
    }
}
