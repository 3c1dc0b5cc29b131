/*
 * DisposableEffect result that, when Compose disposes the effect, finishes the screen's
 * acquisition and closes the screen using the stored service and window controller.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.window.WindowController

private data class RecordAcquisitionScreenOnDispose(
  private val screen: RecordAcquisitionScreen,
  private val service: AcquisitionService,
  private val controller: WindowController,
) : DisposableEffectResult {
  public override fun dispose() {
    screen.finishAcquisitionAndCloseScreen(service, controller)
  }
}
