/*
 * Reads the view's current width and height once, pairs them with the density and hands the result
 * to the callback.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import vet.inpulse.app.shared.utils.SizeAndDensity

internal fun reportWaveformViewInfo(
    onWaveformViewInfoChanged: (SizeAndDensity) -> Unit,
    density: Density,
    viewSize: MutableState<IntSize>
) {
    // Later size changes reach the callback only through another call.
    onWaveformViewInfoChanged(
        SizeAndDensity(
            viewSize.value.width,
            viewSize.value.height,
            density
        )
    )
}
