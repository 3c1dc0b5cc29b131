/*
 * Feeds horizontal drag gestures on a bar into shared Compose state. A drag start captures the
 * current millisecond value as a baseline and clears the pixel total. Each move adds its X offset,
 * and an end or cancel sets the state back to Idle. The handler itself never converts pixels into
 * milliseconds.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import vet.inpulse.app.shared.utils.DragState

internal class VerticalBarDragHandler(
    private val dragState: MutableState<DragState>,
    private val accumulatedDragX: MutableState<Float>,
    private val currentXMilliseconds: MutableState<Float>,
    private val initialDragXMilliseconds: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                dragState.value = DragState.DragStart
                accumulatedDragX.value = 0f
                initialDragXMilliseconds.value = currentXMilliseconds.value
            },
            onDragEnd = {
                dragState.value = DragState.Idle
            },
            onDragCancel = {
                dragState.value = DragState.Idle
            },
            onDrag = { _, dragAmount ->
                dragState.value = DragState.Drag
                // Накапливаем смещение в пикселях (увеличивается вправо)
                accumulatedDragX.value += dragAmount.x
            }
        )
    }
}
