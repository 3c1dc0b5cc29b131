/*
 * Flips icon visibility on each completed tap, leaving canHide untouched, so a later delayed hide
 * follows whatever canHide already holds.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.toggleIconsOnTap(
    isIconsVisible: MutableState<Boolean>,
) {
    detectTapGestures(
        onTap = {
            isIconsVisible.value = !isIconsVisible.value
        }
    )
}
