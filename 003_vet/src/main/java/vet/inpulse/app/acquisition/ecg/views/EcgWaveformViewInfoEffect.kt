/*
 * Reports the waveform view's size and density to a callback, keyed on both.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import vet.inpulse.app.shared.utils.SizeAndDensity

@Composable
internal fun ecgWaveformViewInfoEffect(
  viewSize: MutableState<IntSize>,
  density: Density,
  onWaveformViewInfoChanged: (SizeAndDensity) -> Unit,
) {
  // Size is read each time the view size or density changes.
  LaunchedEffect(viewSize.value, density) {
    // The effect runs on first composition and again after each key change, so the callback always
    // gets the latest size.
    onWaveformViewInfoChanged(
      viewSize.value.let {
        SizeAndDensity(it.width, it.height, density)
      }
    )
  }
}
