/*
 * A Compose disposal hook for the record acquisition screen. When the owning effect leaves
 * composition, or its keys change, it finishes the acquisition and closes the screen through the
 * window controller.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.window.WindowController

class RecordAcquisitionDisposable(
    private val screen: RecordAcquisitionScreen,
    private val service: AcquisitionService,
    private val controller: WindowController,
) : DisposableEffectResult {
    override fun dispose() {
        screen.finishAcquisitionAndCloseScreen(
            service,
            controller,
        )
    }
}
