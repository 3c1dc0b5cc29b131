/*
 * Stops the bars from auto-hiding once pointer activity reaches them, by clearing the shared
 * canHide flag; this handler never sets it back to true.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.coroutineScope

/**
 * Prevents the bars from hiding once a pointer event arrives on them.
 * */
internal class MonitorAcquisitionBarHoverHandler(
    private val canHide: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            awaitEachGesture {
                // The first event of any kind, not only a press, is enough to clear the flag.
                awaitPointerEvent()
                canHide.value = false
            }
        }
    }
}
