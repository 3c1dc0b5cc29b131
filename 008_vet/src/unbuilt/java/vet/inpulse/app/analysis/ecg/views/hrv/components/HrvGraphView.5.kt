/*
 * Draws a horizontal line across an XY graph at an integer y value and, when dragging is enabled,
 * lets the user move it vertically. The caller's yValue seeds a local copy. Vertical drag gestures
 * accumulate pixel offsets, and an effect turns them into value units with pixelsPerBpm, rounds
 * and clamps them, and reports each new value through onChange. While a drag is active, yValue
 * updates are ignored so the line follows the pointer.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.math.roundToInt
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.utils.customHoverIcon

@Composable
private fun XYGraphScope<Int, Int>.DraggableHorizontalLine(
    yValue: Int,
    color: Color,
    canDrag: Boolean,
    xAxisRange: IntRange,
    yAxisRange: IntRange,
    pixelsPerBpm: Float,
    lineThickness: Dp,
    onChange: (Int) -> Unit
) {
    var currentYValue by remember { mutableStateOf(yValue) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    // True only between a drag start and its end or cancel.
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    // Resyncs from the parameter when it changes or a drag ends, so the line settles on whatever
    // value the caller holds.
    LaunchedEffect(yValue, hasMoved) {
        if (!hasMoved) {
            currentYValue = yValue
        }
    }

    var accumulatedDragY by remember { mutableStateOf(0f) }
    // Each new value is computed from this anchor plus the whole accumulated offset, not step by
    // step, so rounding error does not build up.
    var initialDragY by remember { mutableStateOf(currentYValue) }

    // Reruns on every accumulated offset change; the pixelsPerBpm check avoids dividing by zero.
    LaunchedEffect(accumulatedDragY, canDrag) {
        if (canDrag && pixelsPerBpm > 0f) {
            // With pixelsPerBpm 4 and a 30 px upward drag from 60, delta is 7.5, so 67.5 rounds to
            // 68, then is clamped into yAxisRange.
            val deltaYBpm = accumulatedDragY / pixelsPerBpm
            val newYValue = (initialDragY + deltaYBpm)
                .roundToInt()
                .coerceIn(yAxisRange)

            // Sub-unit pointer movement rounds to the same value and fires no callback.
            if (currentYValue != newYValue) {
                currentYValue = newYValue
                onChange(newYValue)
            }
        }
    }

    // Two points at the x range ends make the line span the full plot width.
    val linePoints by remember(currentYValue, xAxisRange) {
        derivedStateOf {
            listOf(
                Point(xAxisRange.first, currentYValue),
                Point(xAxisRange.last, currentYValue)
            )
        }
    }

    LinePlot(
        data = linePoints,
        lineStyle = LineStyle(
            brush = SolidColor(color),
            strokeWidth = lineThickness
        ),
        symbol = {
            Symbol(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .customHoverIcon(
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    .takeIf { canDrag }
                    ?.let {
                        // When canDrag is false, takeIf drops the whole chain, including the hover
                        // icon, and the symbol gets a plain Modifier.
                        val dragPointerHandler = remember(canDrag) {
                            PointerInputEventHandler {
                                detectVerticalDragGestures(
                                    onDragStart = {
                                        if (canDrag) {
                                            dragState = DragState.Drag
                                            // Restart from the current value with zero offset so
                                            // each drag is measured on its own.
                                            initialDragY = currentYValue
                                            accumulatedDragY = 0f
                                        }
                                    },
                                    onDragEnd = { dragState = DragState.Idle },
                                    onDragCancel = { dragState = DragState.Idle },
                                    onVerticalDrag = { change, dragAmount ->
                                        if (canDrag) {
                                            // Consuming the change keeps other pointer handlers
                                            // from also acting on this movement.
                                            change.consume()
                                            // Screen y grows downwards, so an upward drag raises the value
                                            accumulatedDragY -= dragAmount
                                        }
                                    }
                                )
                            }
                        }
                        it.pointerInput(Unit, dragPointerHandler)
                    } ?: Modifier,
                size = 10.dp,
                fillBrush = SolidColor(Color.Transparent),
                outlineBrush = null
            )
        }
    )
}
