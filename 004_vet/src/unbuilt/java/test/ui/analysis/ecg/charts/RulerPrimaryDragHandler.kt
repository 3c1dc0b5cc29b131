/*
 * Turns primary drags into ruler edits. The press point becomes both endpoints, and each drag
 * delta moves only the end. The drag state records the phase so RulerDragStateEffect can settle
 * it.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.onDragPrimary

@Composable
fun Modifier.RulerPrimaryDragHandler(
    rulerStart: MutableState<Offset>,
    rulerEnd: MutableState<Offset>,
    rulerDragState: MutableState<DragState>,
) = this.pointerInput(Unit) {
    // The ruler starts with zero width and the end accumulates deltas. For example, a press at
    // (100,40) followed by deltas (5,0) and (7,2) leaves the end at (112,42).
    onDragPrimary(
        startMouse = { offset ->
            rulerStart.value = offset
            rulerEnd.value = offset
            rulerDragState.value = DragState.DragStart
        },
        endMouse = {
            rulerDragState.value = DragState.DragEnd
        },
        cancelMouse = {
            rulerDragState.value = DragState.DragCancel
        },
        dragMouse = { dragAmount ->
            rulerEnd.value = rulerEnd.value + dragAmount
            rulerDragState.value = DragState.Drag
        }
    )
}
