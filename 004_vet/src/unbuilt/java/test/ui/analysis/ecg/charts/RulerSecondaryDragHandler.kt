/*
 * Mirrors the primary handler for secondary drags and writes the same three states. Either kind of
 * drag therefore draws the ruler identically, and a new drag start replaces the previous span.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.onDragSecondary

@Composable
fun Modifier.RulerSecondaryDragHandler(
    rulerStart: MutableState<Offset>,
    rulerEnd: MutableState<Offset>,
    rulerDragState: MutableState<DragState>,
) = this.pointerInput(Unit) {
    // The state becomes DragStart on press, Drag on each delta, and DragEnd or DragCancel at
    // finish. Ending keeps the endpoints, while cancelling lets RulerDragStateEffect zero them.
    onDragSecondary(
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
