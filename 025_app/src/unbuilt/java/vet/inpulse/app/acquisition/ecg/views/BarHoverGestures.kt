/*
 * Runs trackBarHover at the start of every gesture, so each new gesture's first pointer event
 * clears canHide.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.barHoverGestures(
    canHide: MutableState<Boolean>
) = awaitEachGesture { trackBarHover(canHide) }
