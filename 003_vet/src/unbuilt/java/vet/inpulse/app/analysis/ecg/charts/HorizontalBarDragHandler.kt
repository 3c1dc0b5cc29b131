/*
 * Turns drag gestures on a horizontal ECG chart bar into caller-owned Compose state: a drag phase,
 * a running pixel total, and the bar's millivolt position captured when the drag starts.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import vet.inpulse.app.shared.utils.DragState

/**
 * It never writes currentYMillivolts; turning the pixel total into a new position is left to
 * whoever reads these states.
 */
internal class HorizontalBarDragHandler(
    private val dragState: MutableState<DragState>,
    private val accumulatedDragY: MutableState<Float>,
    private val currentYMillivolts: MutableState<Float>,
    private val initialDragYMillivolts: MutableState<Float>,
) : PointerInputEventHandler {

    /**
     * Tracks the drag state of a horizontal bar and accumulates the vertical drag distance
     * (upwards is positive), remembering the bar position at the start of the drag.
     */
    override suspend fun PointerInputScope.invoke() {
        // Each drag start resets the total to 0, so it never carries over from the last drag. The
        // y delta is subtracted because screen y grows downward, so a 12 px upward move
        // (dragAmount.y = -12) adds 12. End and cancel both return to Idle.
        detectDragGestures(
            onDragStart = {
                this@HorizontalBarDragHandler.dragState.value = DragState.DragStart
                this@HorizontalBarDragHandler.accumulatedDragY.value = 0f
                this@HorizontalBarDragHandler.initialDragYMillivolts.value =
                    currentYMillivolts.value
            },
            onDragEnd = {
                dragState.value = DragState.Idle
            },
            onDragCancel = {
                dragState.value = DragState.Idle
            },
            onDrag = { _, dragAmount ->
                dragState.value = DragState.Drag
                accumulatedDragY.value =
                    accumulatedDragY.value - dragAmount.y
            },
        )
    }
}
