package vet.inpulse.app.devicePicker.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.devicePicker.viewModels.DevicePickerViewModel

// Disposes the view model when the effect leaves the composition
public class DevicePickerScreenOnDispose(
  private val model: DevicePickerViewModel
) : DisposableEffectResult {
  /**
   * Runs once the effect leaves composition; the model is disposed with it.
   */
  override fun dispose() {
    model.dispose()
  }
}
