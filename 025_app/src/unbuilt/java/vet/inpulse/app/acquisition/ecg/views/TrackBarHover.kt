/*
 * Suspends until the next pointer event of any kind, then sets canHide to false.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackBarHover(
    canHide: MutableState<Boolean>
) {
    awaitPointerEvent()
    setCanHide(canHide, false)
}
