/*
 * Releases an ECG analysis as a DisposableEffectResult. Its dispose unlocks the window's
 * orientation when a controller is present, then asks the service manager to finish the screen's
 * analysis by its id.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult

import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController

class EcgAnalysisScreenDisposable(
    private val windowController: WindowController?,
    private val serviceManager: EcgAnalysisServiceManager,
    private val screen: EcgAnalysisScreen,
) : DisposableEffectResult {
    override fun dispose() {
        windowController?.lockOrientation(LockedOrientation.UNLOCKED)
        serviceManager.finishAnalysis(screen.analysisId)
    }
}
