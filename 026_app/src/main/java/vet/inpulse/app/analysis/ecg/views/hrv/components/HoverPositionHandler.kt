/*
 * Tracks where a hovering pointer sits by writing its position into a MutableState that the caller
 * owns and reads, so the UI recomposes as it moves.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Keeps the hovered pointer position up to date; cleared when the pointer leaves.
internal class HoverPositionHandler(private val hoverPosition: MutableState<Offset?>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop ends only when the pointer input coroutine is cancelled, so one call serves
            // the whole time the handler stays attached.
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    // Only the first change's position is used, and an event with no changes also
                    // clears the state; event types such as Press fall through and leave the state
                    // unchanged.
                    PointerEventType.Move,
                    PointerEventType.Enter,
                        -> hoverPosition.value = event.changes.firstOrNull()?.position

                    PointerEventType.Exit -> hoverPosition.value = null
                }
            }
        }
    }
}
