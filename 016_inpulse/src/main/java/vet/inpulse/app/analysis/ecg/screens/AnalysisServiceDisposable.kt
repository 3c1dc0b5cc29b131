/*
 * Disposal result for a Compose DisposableEffect: when the effect is disposed, the service manager
 * finishes the analysis with the screen's analysisId.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager

class AnalysisServiceDisposable(
  private val serviceManager: EcgAnalysisServiceManager,
  private val screen: EcgAnalysisScreen
) : DisposableEffectResult {
  override fun dispose() {
    serviceManager.finishAnalysis(screen.analysisId)
  }
}
