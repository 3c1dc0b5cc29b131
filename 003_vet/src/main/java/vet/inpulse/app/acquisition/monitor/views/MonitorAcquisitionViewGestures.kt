/*
 * Records the first pointer event of every gesture in eventMemory and, unless a mouse or touch
 * pointer is held, shows the icons and re-enables delayed hiding.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

private suspend fun PointerInputScope.trackIconsVisibility(
    eventMemory: MutableSharedFlow<Unit>,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
) = coroutineScope {
    awaitEachGesture {
        val event = awaitPointerEvent()
        eventMemory.tryEmit(Unit)
        // While a mouse or touch pointer is still pressed, leave the icon state unchanged
        if (event.changes.all { it.type == PointerType.Mouse || it.type == PointerType.Touch }) {
            val isOtherPressed = event.changes.any { it.pressed }
            if (isOtherPressed) {
                return@awaitEachGesture
            }
        }
        // Also reached for stylus or unknown pointers, and when changes is empty, since all() is
        // then true and any() false.
        canHide.value = true
        isIconsVisible.value = true
    }
}
