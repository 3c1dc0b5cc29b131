/*
 * Builds a ruler from a single drag gesture and writes it into three states shared with whoever
 * created this handler. When the drag starts, both endpoints are set to the touch point. Each drag
 * step then moves only the end. Every phase is also recorded as a DragState, so readers can tell a
 * ruler still being drawn from a finished or cancelled one.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.onDragPrimary

internal class ArrhythmiaRulerDragHandler(
        private val arrhythmiaRulerStart: MutableState<Offset>,
        private val arrhythmiaRulerEnd: MutableState<Offset>,
        private val arrhythmiaRulerDragState: MutableState<DragState>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Start and end are reset together before any step, so the end is always the start plus
        // the sum of the steps: starting at (10, 20) with steps (5, 0) and (3, -2) puts the end at
        // (18, 18).
        onDragPrimary(
                onDragStart = {
                    arrhythmiaRulerStart.value = it
                    arrhythmiaRulerEnd.value = it
                    arrhythmiaRulerDragState.value = DragState.DragStart
                },
                onDragEnd = {
                    arrhythmiaRulerDragState.value = DragState.DragEnd
                },
                onDragCancel = {
                    arrhythmiaRulerDragState.value = DragState.DragCancel
                },
                onDrag = { offset ->
                    // The ruler end follows the pointer by accumulating drag amounts
                    arrhythmiaRulerEnd.value = arrhythmiaRulerEnd.value + offset
                    arrhythmiaRulerDragState.value = DragState.Drag
                }
        )
    }
}
