package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable2D
import androidx.compose.foundation.gestures.rememberDraggable2DState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.chart_lines
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.vertical_text
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.DefaultIconButton
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.PageOrientation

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
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit
) {

    val canvasSize = remember { mutableStateOf(Size.Zero) }
    // Saved across recreation, like the x position, orientation and chart line count.
    // animatedOffsetY is only remembered and restarts at 0.
    val focusedLanePosition = rememberSaveable { mutableStateOf(0) }
    val animatedOffsetY = remember { Animatable(0f) }
    val firstFocusedLaneXPosition = rememberSaveable { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Keyed on canvasSize, so this is recomputed once the Canvas reports its real size. Until then
    // the canvas is Size.Zero.
    val laneIndexesSize = remember(canvasSize.value, pixelsPerSample) {
        derivedStateOf {
            // The integer conversion truncates. With a 1000 px canvas at 1 px per sample this is
            // (1000 / 1 / 1000) * 4 = 4, so a lane holds 50 * 4 - 1 = 199 samples. A narrow canvas
            // truncates to 0 here.
            val horizontalTime = (((canvasSize.value.width / pixelsPerSample) / 1000) * 4).toInt()
            50 * horizontalTime - 1
        }
    }
    // Changing orientation or chart lines recomputes totalSamples, and through it the lane counts
    // and the attached range.
    val orientation = rememberSaveable { mutableStateOf(PageOrientation.LANDSCAPE) }
    val chartLines = rememberSaveable { mutableStateOf(defaultReportChartLines) }
    val totalSamples = remember(speed, samplingFrequency, orientation.value, chartLines.value) {
        derivedStateOf {

            // For example, with chartDataSize 5000, speed 25 and samplingFrequency 250, this is
            // 5000 / 25 / 250 / 2 = 0.4.
            val halfCanvasTime = (((chartDataSize / speed) / samplingFrequency) / 2)
            val chartLinesConversionCoefficient = if (orientation.value == PageOrientation.PORTRAIT) {
                chartDataSize.toFloat() / 60
            } else {
                16f - 2
            }
            // In landscape the coefficient is 16 - 2 = 14, so three chart lines give 42. In
            // portrait it scales with chartDataSize / 60 instead.
            val halfCanvasTimeFullScreen = chartLinesConversionCoefficient * chartLines.value.toFloat()
            val totalTime = halfCanvasTime + halfCanvasTimeFullScreen
            // Continuing the example, (0.4 + 42) * 250 = 10600 samples, truncated to Int.
            val totalSamples = (totalTime * 250).toInt()
            totalSamples
        }
    }
    val canDrag = remember(totalSamples.value, chartDataSize) {
        derivedStateOf {
            // Dragging is only enabled when the recording is longer than the span one screenshot
            // covers. Otherwise the whole recording already fits in the highlight.
            chartDataSize > totalSamples.value
        }
    }
    val totalDrawLanes = remember(totalSamples.value, laneIndexesSize.value) {
        derivedStateOf {
            // Rounds up so that a partly covered lane still counts. For example, 10600 / 199 =
            // 53.3, which gives 54 lanes.
            ceil(totalSamples.value.toFloat() / laneIndexesSize.value.toFloat()).toInt()
        }
    }
    val drawFullLanes = remember(totalDrawLanes.value) {
        derivedStateOf {
            // This value is passed to drawLane and drawHiddenAreaLane as lanesSize after adding 1.
            // With 54 lanes that is 54 - 2 + 1 = 53.
            totalDrawLanes.value - 2
        }
    }
    val buttonSize = remember { mutableStateOf(IntSize.Zero) }
    // Places the button bar centred horizontally, just above the bottom edge of the canvas
    val buttonOffset = derivedStateOf {
        val x = (canvasSize.value.width / 2).roundToInt() - buttonSize.value.width / 2
        val y = (canvasSize.value.height).roundToInt() - buttonSize.value.height - 8
        IntOffset(x, y)
    }

    val focusedColor = Color.Transparent
    val unfocusedColor = Color.DarkGray.copy(alpha = 0.5f)
    // Restarts whenever the scroll position changes, which cancels any running animation toward
    // the previous target.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        val waveformScrollPosition = waveformScrollState.scrollPosition
        // The remainder against laneHeight keeps the highlight aligned to lane boundaries while
        // the waveform scrolls. The focused lane index then shifts it down by whole lanes. For
        // example, with laneHeight 100, scroll 250 and focused lane 2, this is -50 + 200 = 150.
        val offsetY = -(waveformScrollPosition % laneHeight) + (focusedLanePosition.value * laneHeight)
        animatedOffsetY.animateTo(offsetY)
    }
    val dragOffset = rememberSaveable { mutableFloatStateOf(0f) }
    // Uses the same onDrag argument list as the pointerInput path. Changes to one call should be
    // made to both.
    val draggableState = rememberDraggable2DState { offset ->
        onDrag(
            laneHeight, scope, canDrag, dragOffset, firstFocusedLaneXPosition, canvasSize, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, offset
        )
    }
    val borderColor = MaterialTheme.colorScheme.primary
    val scrollbarStyle = InpLocalScrollbarStyle.current
    Box(
        modifier = Modifier
            .padding(0.dp, 0.dp, scrollbarStyle.thickness, 0.dp)
            .scrollable(
                state = waveformScrollState,
                orientation = Orientation.Vertical
            )
    ) {
        Canvas(
            modifier = modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(Unit) {
                    // Mouse-style primary drag and draggable2D share the same start, drag and end
                    // handlers. Both input paths update the same dragOffset and lane state.
                    onDragPrimary(
                        { offset -> onDragStart(dragOffset, offset) },
                        {
                            onDragEnd(
                                laneHeight, scope, canDrag, dragOffset, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, waveformScrollState
                            )
                        },
                        onDrag = { offset ->
                            onDrag(
                                laneHeight, scope, canDrag, dragOffset, firstFocusedLaneXPosition, canvasSize, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, offset
                            )
                        }
                    )
                }
                .draggable2D(
                    state = draggableState,
                    onDragStarted = { offset ->
                        onDragStart(dragOffset, offset)
                    },
                    onDragStopped = {
                        onDragEnd(
                            laneHeight, scope, canDrag, dragOffset, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, waveformScrollState
                        )
                    }
                )
        ) {
            // Writing the measured size from inside the draw pass feeds laneIndexesSize and
            // buttonOffset. Their values only become correct after the first frame has been drawn.
            canvasSize.value = Size(size.width, size.height)

            drawLane(
                offsetY = animatedOffsetY.value,
                laneHeight = laneHeight,
                pixelsPerSample = pixelsPerSample,
                totalSamples = totalSamples.value,
                firstLaneXOffset = firstFocusedLaneXPosition.value,
                color = unfocusedColor,
                lanesSize = drawFullLanes.value + 1
            )
            drawHiddenAreaLane(
                offsetY = animatedOffsetY.value,
                laneHeight = laneHeight,
                lanesSize = drawFullLanes.value + 1,
                startXOffset = firstFocusedLaneXPosition.value,
                canvasWidth = size.width,
                color = unfocusedColor,
                borderColor = borderColor
            )
        }
        Row(
            modifier = Modifier
                .onPlaced { buttonSize.value = it.size }
                .offset { buttonOffset.value },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DefaultButton(
                {
                    // Sample range covered by the highlighted lanes
                    val firstLaneIndex = (-animatedOffsetY.value / laneHeight).roundToInt()
                    // The whole-lane count is taken from the animated offset, so pressing during
                    // an animation uses the current in-between position. For example, an offset of
                    // -300 with laneHeight 100 gives lane 3. That starts at 3 * 199 = 597, plus
                    // the x offset converted to samples.
                    val startIndex = firstLaneIndex * laneIndexesSize.value +
                        (firstFocusedLaneXPosition.value / pixelsPerSample).roundToInt()
                    // Clamped so the range never extends past the recording. IntRange is
                    // inclusive, so endIndex can equal chartDataSize.
                    val endIndex = minOf(startIndex + totalSamples.value, chartDataSize)
                    onAttachScreenshotToReport(
                        IntRange(startIndex, endIndex),
                        orientation.value,
                        chartLines.value
                    )
                },
                stringResource(Res.string.attach_to_report),
                Icons.Default.PostAdd
            )
            InpTooltipView(text = stringResource(Res.string.vertical_text)) {
                DefaultIconButton(
                    { orientation.value = PageOrientation.PORTRAIT },
                    Icons.AutoMirrored.Filled.Note,
                    24.dp,
                    if (orientation.value == PageOrientation.PORTRAIT) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    rotation = -90f
                )
            }
            InpTooltipView(text = stringResource(Res.string.horizontal_text)) {
                DefaultIconButton(
                    { orientation.value = PageOrientation.LANDSCAPE },
                    Icons.AutoMirrored.Filled.Note,
                    24.dp,
                    if (orientation.value == PageOrientation.LANDSCAPE) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            InpTooltipView(text = stringResource(Res.string.chart_lines)) {
                GenericListDropdownMenu(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceContainerLow),
                    color = MaterialTheme.colorScheme.primary,
                    selectedItem = chartLines.value,
                    items = reportChartLinesOptions,
                    onItemSelected = { chartLines.value = it }
                )
            }
        }
    }
}
