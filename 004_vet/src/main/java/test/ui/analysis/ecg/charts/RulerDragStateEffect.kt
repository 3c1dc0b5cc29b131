/*
 * Resolves a finished ruler gesture back to Idle. An ended drag keeps the measured span; a
 * cancelled one also clears it.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import vet.inpulse.app.shared.utils.DragState

suspend fun RulerDragStateEffect(
    rulerDragState: MutableState<DragState>,
    rulerStart: MutableState<Offset>,
    rulerEnd: MutableState<Offset>,
) {
    when (rulerDragState.value) {
        DragState.DragEnd -> rulerDragState.value = DragState.Idle
        // Cancelling zeroes both endpoints so the ruler collapses, whereas DragEnd leaves them in
        // place so the measurement stays drawn.
        DragState.DragCancel -> {
            rulerDragState.value = DragState.Idle
            rulerStart.value = Offset.Zero
            rulerEnd.value = Offset.Zero
        }
        else -> {}
    }
}
