/*
 * Turns primary-pointer drags into a horizontal selection range held in four shared Compose
 * states. The start stays at the press x, and the end builds up from horizontal drag deltas. The
 * first move of more than one pixel from the start locks a direction. Crossing back over the start
 * then cancels the drag, and the cancel holds until the next press.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.onDragPrimary

internal class HrvDragSelectionHandler(
    private val selectionStart: MutableState<Float>,
    private val selectionEnd: MutableState<Float?>,
    private val selectionDirection: MutableState<DragDirection?>,
    private val dragState: MutableState<DragState>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() =
        onDragPrimary(
            onDragStart = {
                selectionStart.value = it.x
                selectionEnd.value = it.x
                selectionDirection.value = null
                dragState.value = DragState.DragStart
            },
            onDragEnd = {
                if (dragState.value != DragState.DragCancel) {
                    dragState.value = DragState.DragEnd
                }
            },
            onDragCancel = {
                dragState.value = DragState.DragCancel
            },
            onDrag = { onDrag(it) },
        )

    /**
     * Adds the horizontal delta to the stored end, then decides whether to extend the selection or
     * cancel it.
     */
    private fun onDrag(dragAmount: Offset) {
        // A null end means no drag start has set it, so the drag is cancelled instead of extended.
        val end = selectionEnd.value ?: run {
            dragState.value = DragState.DragCancel
            return
        }
        val newSelectionEnd = end + dragAmount.x
        val delta = newSelectionEnd - selectionStart.value
        // The direction is fixed only once per drag, by the first delta beyond one pixel. For
        // example, start 100 and end 100 with dragAmount.x of -3 gives delta -3, so the direction
        // is LEFT. Moves within one pixel leave it null and are applied normally.
        if (selectionDirection.value == null) {
            selectionDirection.value = when {
                delta < -1f -> DragDirection.LEFT
                delta > 1f -> DragDirection.RIGHT
                else -> null
            }
        }

        // A locked direction cancels once the end crosses the start. For example, with RIGHT,
        // start 100 and a new end of 98 give delta -2, which cancels. With no direction yet,
        // nothing cancels.
        val shouldCancel = selectionDirection.value?.let {
            when (it) {
                DragDirection.RIGHT -> delta < 0
                DragDirection.LEFT -> delta > 0
            }
        } ?: false

        when {
            // Once cancelled, later moves change nothing until the next drag start resets the
            // state.
            dragState.value == DragState.DragCancel -> Unit
            shouldCancel -> dragState.value = DragState.DragCancel
            else -> {
                selectionEnd.value = newSelectionEnd
                dragState.value = DragState.Drag
            }
        }
    }
}
