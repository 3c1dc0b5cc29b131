/*
 * Clears canHide as soon as each new gesture delivers its first pointer event.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.ecgCanHideGestureLoop(canHide: MutableState<Boolean>) {
  awaitEachGesture {
    // Suspends until the gesture's first event arrives.
    awaitPointerEvent()
    canHide.value = false
  }
}
