/*
 * At the first event of every gesture, clears canHide, so a pending hideShadowAfterDelay keeps the
 * icons visible until hiding is re-enabled.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.coroutineScope

private suspend fun PointerInputScope.releaseHidesOnGesture(
    canHide: MutableState<Boolean>,
) = coroutineScope {
    awaitEachGesture { awaitPointerEvent(); canHide.value = false; }
}
