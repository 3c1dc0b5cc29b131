/*
 * A Compose disposal result that, when its effect leaves composition, first unlocks the screen
 * orientation and then has the screen finish the acquisition through the service and close.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController

internal class OrientationUnlockDisposable(
    private val windowController: WindowController,
    private val screen: RecordAcquisitionScreen,
    private val service: AcquisitionService,
) : DisposableEffectResult {
    override fun dispose() {
        windowController.lockOrientation(LockedOrientation.UNLOCKED)
        screen.finishAcquisitionAndCloseScreen(service, windowController)
    }
}
