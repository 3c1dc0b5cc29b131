/*
 * Turns drag gestures on a bar into shared Compose state. A drag start snapshots the current
 * millivolt value as a baseline and zeroes the pixel accumulator. Each move updates the
 * accumulator, and an end or cancel returns the state to Idle. The handler never converts pixels
 * to millivolts itself.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import vet.inpulse.app.shared.utils.DragState

internal class HorizontalBarDragHandler(
    private val dragState: MutableState<DragState>,
    private val accumulatedDragY: MutableState<Float>,
    private val currentYMillivolts: MutableState<Float>,
    private val initialDragYMillivolts: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                dragState.value = DragState.DragStart
                accumulatedDragY.value = 0f
                initialDragYMillivolts.value = currentYMillivolts.value
            },
            onDragEnd = {
                dragState.value = DragState.Idle
            },
            onDragCancel = {
                dragState.value = DragState.Idle
            },
            onDrag = { _, dragAmount ->
                dragState.value = DragState.Drag
                // Дельта Y уменьшается вверху, увеличивается внизу
                accumulatedDragY.value -= dragAmount.y
            }
        )
    }
}
