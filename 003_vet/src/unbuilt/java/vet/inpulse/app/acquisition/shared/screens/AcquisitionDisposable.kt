/*
 * Ties the end of a Compose disposable effect to the acquisition: when the effect is disposed, the
 * screen finishes its acquisition through the given service and window controller.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.DisposableEffectResult

import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.window.WindowController

internal class AcquisitionDisposable(
    private val screen: RecordAcquisitionScreen,
    private val service: AcquisitionService,
    private val windowController: WindowController?
) : DisposableEffectResult {
    override fun dispose() {
        screen.finishAcquisitionAndCloseScreen(service, windowController)
    }
}
