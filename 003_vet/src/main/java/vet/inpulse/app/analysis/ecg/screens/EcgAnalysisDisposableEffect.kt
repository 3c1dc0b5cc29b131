/*
 * Ends the screen's analysis through the service manager, keyed by its analysisId, when Compose
 * disposes the effect that returned this object.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager

class EcgAnalysisDisposableEffect(
    private val serviceManager: EcgAnalysisServiceManager,
    private val screen: EcgAnalysisScreen
) : DisposableEffectResult {
    override fun dispose() {
        serviceManager.finishAnalysis(screen.analysisId)
    }
}
