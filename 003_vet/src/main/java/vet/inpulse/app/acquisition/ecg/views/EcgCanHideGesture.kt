/*
 * Suspends until the next pointer event of any kind arrives, then sets canHide to false.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitCanHideGesture(canHide: MutableState<Boolean>) {
    awaitPointerEvent()
    canHide.value = false

}
