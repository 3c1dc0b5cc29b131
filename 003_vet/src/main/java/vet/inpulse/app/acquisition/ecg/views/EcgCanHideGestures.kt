/*
 * Runs the single-event wait once per gesture, so the first pointer event of each new gesture sets
 * canHide to false again.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitCanHideGestures(canHide: MutableState<Boolean>) {
    awaitEachGesture { awaitCanHideGesture(canHide) }
}
