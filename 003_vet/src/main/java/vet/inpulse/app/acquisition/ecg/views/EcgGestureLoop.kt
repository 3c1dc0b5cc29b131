/*
 * On the first pointer event of each gesture, signals eventMemory and then, unless a mouse or
 * touch pointer is pressed, shows the icons and allows hiding again.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun PointerInputScope.ecgGestureLoop(
  eventMemory: MutableSharedFlow<Unit>,
  canHide: MutableState<Boolean>,
  isIconsVisible: MutableState<Boolean>
) {
  awaitEachGesture {
    val event = awaitPointerEvent()
    // tryEmit does not suspend, and it runs before the press check, so the signal is sent even
    // when the icons stay unchanged.
    eventMemory.tryEmit(Unit)

    // A mixed event, such as touch plus stylus, fails this check.
    val isMouseOrTouch = event.changes.all {
      it.type == PointerType.Mouse || it.type == PointerType.Touch
    }

    // While a mouse or touch pointer is still pressed, leave the icons as they are
    if (isMouseOrTouch && event.changes.any { it.pressed }) {
      return@awaitEachGesture
    }

    canHide.value = true
    isIconsVisible.value = true
  }
}
