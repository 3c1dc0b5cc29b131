package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager

/** Finishes the screen's analysis when the effect leaves the composition. */
class EcgAnalysisScreenOnDispose(
    private val serviceManager: EcgAnalysisServiceManager,
    private val screen: EcgAnalysisScreen
) : DisposableEffectResult {

/**
 * Runs once when the owning effect leaves the composition, ending the analysis identified by the
 * screen's analysis id.
 */
override fun dispose() {
    serviceManager.finishAnalysis(screen.analysisId)
}
}
