/*
 * Passes the stored view size, paired with the given density, to a resize callback.
 */
package vet.inpulse.app.acquisition.shared.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import vet.inpulse.app.shared.utils.SizeAndDensity

internal fun reportViewSize(onResized: (SizeAndDensity) -> Unit, density: Density, viewSize: MutableState<IntSize>) {
    // Reads the size once; later changes need another call.
    viewSize.value.let {
        onResized.invoke(SizeAndDensity(it.width, it.height, density))
    }
}
