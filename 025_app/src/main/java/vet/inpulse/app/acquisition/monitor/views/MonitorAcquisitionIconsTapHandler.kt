/*
 * Flips the shared icon-visibility state on each tap, so successive taps alternate between hidden
 * and shown; when keepBarsAlwaysVisible is true, taps are still detected but ignored.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Toggles the icons' visibility on tap, unless the bars are kept always visible.
 * */
internal class MonitorAcquisitionIconsTapHandler(
    private val keepBarsAlwaysVisible: Boolean,
    private val isIconsVisible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { _ ->
            if (!keepBarsAlwaysVisible) {
                isIconsVisible.value = !isIconsVisible.value
            }
        })
    }
}
