@file:JvmName("HrvGraphViewKt")

package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_hrv_graph_selection
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.reset_hr
import io.github.koalaplot.core.xygraph.Point
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowResults
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import vet.inpulse.app.utils.customHoverIcon

/**
 * Wraps HrvFabContent in a primary-coloured extended FAB and passes every parameter through
 * unchanged, so the heart-rate figures, selection state, transitions and the three request
 * callbacks are all handled by the content.
 */
@Composable
private fun HrvExtendedFab(
  minHeartRate: Int,
  meanHeartRate: Int,
  maxHeartRate: Int,
  hasSelection: Boolean,
  enter: EnterTransition,
  exit: ExitTransition,
  interactionSelectRegionIcon: MutableInteractionSource,
  isSelectRegionHovered: Boolean,
  onClearSelectRegionRequest: () -> Unit,
  onDetectRPeaksRequest: () -> Unit,
  onResetHeartRatesRequested: () -> Unit,
  hoverSelectRegionIconColor: Color,
  hrvGraphWidth: Dp,
) {
  // The button's own click does nothing and its icon slot is empty; only the controls inside the
  // text slot act, and the height is fixed at 36 dp.
  ExtendedFloatingActionButton(
    onClick = {},
    text = {
      HrvFabContent(
        minHeartRate = minHeartRate,
        meanHeartRate = meanHeartRate,
        maxHeartRate = maxHeartRate,
        hasSelection = hasSelection,
        enter = enter,
        exit = exit,
        interactionSelectRegionIcon = interactionSelectRegionIcon,
        isSelectRegionHovered = isSelectRegionHovered,
        onResetHeartRatesRequested = onResetHeartRatesRequested,
        onDetectRPeaksRequest = onDetectRPeaksRequest,
        onClearSelectRegionRequest = onClearSelectRegionRequest,
        hoverSelectRegionIconColor = hoverSelectRegionIconColor,
        hrvGraphWidth = hrvGraphWidth,
      )
    },
    containerColor = MaterialTheme.colorScheme.primary,
    contentColor = MaterialTheme.colorScheme.onPrimary,
    icon = {},
    modifier = Modifier.height(36.dp),
  )
}

/**
 * A horizontal line across xValuesRange with a vertically draggable handle at its start. It
 * reports integer y values within yValuesRange.
 */
@Composable
internal fun DraggableHorizontalLine(
    initialValue: Int,
    key: Int,
    arrowColor: Color,
    lineColor: Color,
    primaryShape: Shape,
    modifier: Modifier,
    xValuesRange: ClosedRange<Float>,
    yValuesRange: ClosedRange<Int>,
    onLineReleased: (Int) -> Unit
): Unit {
    // All drag state is keyed on key only. A new initialValue under the same key keeps the current
    // position; only hasMoved is recomputed against it.
    var currentYValue by remember(key.toString()) {
        mutableStateOf(
            value = initialValue
        )
    }
    var dragState by remember(key.toString()) {
        mutableStateOf<DragState>(
            value = DragState.Idle,
            policy = referentialEqualityPolicy()
        )
    }
    // Keyed on initialValue as well, so after the caller adopts a released value as the new
    // initialValue, the handle returns to its idle colour.
    val hasMoved by remember(key.toString(), initialValue) {
        derivedStateOf {
            currentYValue != initialValue
        }
    }
    // Track accumulated drag for smooth dragging regardless of initial click position
    var accumulatedDragY by remember(key.toString()) {
        mutableStateOf(
            value = 0f
        )
    }
    // The value when the drag began. Each onDelta recomputes from this base plus the running total
    // instead of stepping from the current value, so rounding never compounds. For example, start
    // 80 and drag 12.4 px down: 80 - 12.4 = 67.6, which rounds to 68 before clamping. One pixel of
    // drag is one unit of y.
    var initialDragY by remember(key.toString()) {
        mutableStateOf(
            value = 0
        )
    }
    // The two points span the full x range at the current y. Only the first point draws a symbol,
    // which acts as the drag handle.
    val linePoints by remember(key.toString(), currentYValue) {
        derivedStateOf {
            listOf(
                Point<Int, Int>(
                    x = xValuesRange.start.toInt(),
                    y = currentYValue
                ),
                Point<Int, Int>(
                    x = xValuesRange.endInclusive.toInt(),
                    y = currentYValue
                )
            )
        }
    }
    // The series line is transparent; only the handle symbol is visible.
    LineSeries(
        data = linePoints,
        pixelOffsetOnLastPoint = 6.dp,
        lineColor = Color.Transparent,
        symbol = { xValue: Point<Int, Int> ->
            if (xValue.x <= xValuesRange.start) {
                // The handle uses arrowColor while dragging or once moved from initialValue, and
                // lineColor otherwise. On release the value is clamped to yValuesRange again and
                // reported through onLineReleased, even when it did not change.
                Box(
                    modifier = Modifier
                        .size(
                            size = 16.dp
                        )
                        .offset(
                            x = 2.dp
                        )
                        .then(
                            other = modifier
                        )
                        .background(
                            brush = Brush.horizontalGradient(
                                startX = 0.0f,
                                endX = 36.0f,
                                colors = listOf(
                                    if (dragState != DragState.Idle || hasMoved) arrowColor else lineColor,
                                    Color.Transparent
                                )
                            ),
                            shape = primaryShape
                        )
                        .draggable(
                            startDragImmediately = true,
                            onDragStarted = { offset ->
                                dragState = DragState.Active
                                initialDragY = currentYValue
                                accumulatedDragY = 0f
                            },
                            onDragStopped = { velocity ->
                                dragState = DragState.Idle
                                val snappedYValue = currentYValue.coerceIn(
                                    minimumValue = yValuesRange.start,
                                    maximumValue = yValuesRange.endInclusive
                                )
                                currentYValue = snappedYValue
                                onLineReleased(currentYValue)
                            },
                            state = rememberDraggableState(
                                onDelta = { delta ->
                                    accumulatedDragY += delta
                                    val yRange = yValuesRange.endInclusive - yValuesRange.start
                                    if (yRange == 0) {
                                        // With a single-value range there is nowhere to move, so
                                        // the line stays put. The delta has already been added to
                                        // accumulatedDragY by this point.
                                        return@rememberDraggableState
                                    }
                                    // Dragging downwards lowers the value
                                    val newYValueFloat = initialDragY.toFloat() - accumulatedDragY
                                    currentYValue = newYValueFloat
                                        .roundToInt()
                                        .coerceIn(
                                            minimumValue = yValuesRange.start,
                                            maximumValue = yValuesRange.endInclusive
                                        )
                                }
                            ),
                            orientation = Orientation.Vertical
                        )
                )
            }
        }
    )
}

@Composable
private fun DraggableHorizontalLineSymbol(
    canDrag: Boolean,
    dragState: MutableState<Boolean>,
    accumulatedDragY: MutableState<Float>,
    currentYValue: MutableState<Int>,
    initialDragY: MutableState<Float?>,
    xYGraphScope: HoverableElementAreaScope,
    point: Point
) {
    val size = 10.dp
    // Transparent fill with no outline draws nothing, so this symbol only serves as a hover and
    // drag target. takeIf drops the whole chain when dragging is off, including the full width,
    // 20.dp height and hover icon, not just the pointer handler.
    Symbol(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .customHoverIcon(
                    color = MaterialTheme.colorScheme.onSurface
                ).takeIf { canDrag }
                ?.let { modifier ->
                    modifier.pointerInput(
                        key1 = Unit,
                        block =
                            remember(canDrag) {
                                // Only reached when canDrag is true, so canDrag passed here is
                                // always true. The block is remembered per canDrag value.
                                DraggableHorizontalLinePointerBlock(
                                    canDrag = canDrag,
                                    dragState = dragState,
                                    accumulatedDragY = accumulatedDragY,
                                    currentYValue = currentYValue,
                                    initialDragY = initialDragY
                                )
                            }
                    )
                }
                // When dragging is disabled the symbol falls back to a plain modifier
                ?: Modifier,
        fillBrush = SolidColor(Color.Transparent),
        size = size,
        outlineBrush = null
    )
}
