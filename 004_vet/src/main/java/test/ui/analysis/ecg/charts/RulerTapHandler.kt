/*
 * Adds a tap detector to a modifier so that a tap anywhere on it marks the ruler drag as
 * cancelled.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import vet.inpulse.app.shared.utils.DragState

@Composable
fun Modifier.RulerTapHandler(
    rulerDragState: MutableState<DragState>,
) = this.pointerInput(Unit) {
    // DragCancel makes RulerDragStateEffect reset the state to Idle and zero both endpoints, so a
    // tap erases the current ruler.
    detectTapGestures(
        onTap = {
            rulerDragState.value = DragState.DragCancel
        }
    )
}
