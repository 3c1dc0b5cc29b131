/*
 * Handles a single pointer event: it records the event in eventMemory and then, unless it is a
 * press made only by mouse or touch pointers, sets both canHide and isIconsVisible to true.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun AwaitPointerEventScope.showBarsOnPointerEvent(
    eventMemory: MutableSharedFlow<Unit>,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>
) {
    val event = awaitPointerEvent()
    // Emitted before the checks, so every event is recorded, even a press that returns early.
    eventMemory.tryEmit(Unit)
    val allPointerEventsAreMouseOrTouch = event.changes.all { it.type == PointerType.Mouse || it.type == PointerType.Touch}
    val isPressed = event.changes.any{ it.pressed }
    val touchAndPressedEvent = allPointerEventsAreMouseOrTouch && isPressed
    // A mouse or touch press leaves the bars unchanged
    if (touchAndPressedEvent) {
        return
    }
    setCanHide(canHide, true)
    setIconsVisible(isIconsVisible, true)
}
