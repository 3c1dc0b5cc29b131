/*
 * Turns drag gestures on a vertical ECG chart bar into caller-owned Compose state: a drag phase, a
 * running horizontal pixel total, and the bar's millisecond position captured when the drag
 * starts.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import vet.inpulse.app.shared.utils.DragState

/**
 * It reads currentXMilliseconds only once per drag start; moving the bar by the accumulated pixels
 * falls to the readers of these states.
 */
internal class VerticalBarDragHandler(
    private val dragState: MutableState<DragState>,
    private val accumulatedDragX: MutableState<Float>,
    private val currentXMilliseconds: MutableState<Float>,
    private val initialDragXMilliseconds: MutableState<Float>,
) : PointerInputEventHandler {

    /**
     * Tracks the drag state of a vertical bar and accumulates the horizontal drag distance,
     * remembering the bar position at the start of the drag.
     */
    override suspend fun PointerInputScope.invoke() {
        // The phase goes to DragStart, then to Drag on every move. The x delta is added as is, so
        // rightward is positive: moves of +5, +5 and -3 leave the total at 7, and the next drag
        // start resets it to 0.
        detectDragGestures(
            onDragStart = {
                dragState.value = DragState.DragStart
                accumulatedDragX.value = 0f
                initialDragXMilliseconds.value =
                    currentXMilliseconds.value
            },
            onDragEnd = {
                dragState.value = DragState.Idle
            },
            onDragCancel = {
                dragState.value = DragState.Idle
            },
            onDrag = { _, dragAmount ->
                dragState.value = DragState.Drag
                accumulatedDragX.value =
                    accumulatedDragX.value + dragAmount.x
            },
        )
    }
}
