/*
 * Waits delayTime milliseconds, then hides the icons only if canHide is still true at that moment.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

private suspend fun hideShadowAfterDelay(
    delayTime: Long,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
) = coroutineScope {
    delay(delayTime)
    if (canHide.value) isIconsVisible.value = false
}
