package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import vet.inpulse.app.shared.utils.DragState

@Composable
private fun XYGraphScope<Int, Int>.DraggableHorizontalLine(
    yValue: Int,
    color: Color,
    canDrag: Boolean,
    xAxisRange: IntRange,
    yAxisRange: IntRange,
    pixelsPerBpm: Float,
    lineThickness: Dp,
    onChange: (Int) -> Unit,
) {
    var currentYValue by remember { mutableStateOf(yValue) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    // While dragging, the local value wins over incoming yValue updates.
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    // Follow the external value while the line isn't being dragged.
    LaunchedEffect(yValue, hasMoved) {
        if (!hasMoved) currentYValue = yValue
    }

    var accumulatedDragY by remember { mutableStateOf(0f) }
    // Captured at drag start so each shift is measured from a fixed base rather than added onto an
    // already rounded value.
    var initialDragY by remember { mutableStateOf(currentYValue) }

    LaunchedEffect(accumulatedDragY) {
        // Requiring pixelsPerBpm above zero avoids dividing by zero.
        if (canDrag && hasMoved && pixelsPerBpm > 0f) {
            val yShiftInBpm = accumulatedDragY / pixelsPerBpm
            // Position comes from the drag start plus the total drag distance, rounded once and
            // clamped to yAxisRange. Example: start 80, 45 px dragged, 3 px per bpm gives 80 + 15
            // = 95.
            val newYValue = (initialDragY + yShiftInBpm).roundToInt().coerceIn(yAxisRange)
            // Only a change in the rounded value fires onChange, so sub-bpm movement stays silent.
            if (currentYValue != newYValue) {
                currentYValue = newYValue
                onChange(newYValue)
            }
        }
    }

    val points by remember(currentYValue, xAxisRange) {
        derivedStateOf {
            listOf(
                Point(xAxisRange.first, currentYValue),
                Point(xAxisRange.last, currentYValue)
            )
        }
    }

    // The symbol is drawn at both endpoints, giving a 24dp drag handle at each end.
    LinePlot(
        data = points,
        lineStyle = LineStyle(
            brush = SolidColor(color),
            strokeWidth = lineThickness,
        ),
        symbol = { _ ->
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .pointerInput(canDrag) {
                        // Keyed on canDrag, so the gesture handler restarts when dragging is
                        // turned on or off.
                        if (!canDrag) return@pointerInput
                        detectDragGestures(
                            onDragStart = {
                                initialDragY = currentYValue
                                accumulatedDragY = 0f
                                dragState = DragState.Drag
                            },
                            onDragEnd = { dragState = DragState.Idle },
                            onDragCancel = { dragState = DragState.Idle },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                accumulatedDragY += dragAmount.y
                            },
                        )
                    }
            )
        }
    )
}
