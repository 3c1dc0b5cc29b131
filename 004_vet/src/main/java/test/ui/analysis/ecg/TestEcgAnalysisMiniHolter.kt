/*
 * Runs the mini-Holter ECG screen standalone against a fixed analysis id, starting that analysis
 * with species UNKNOWN before the screen shows it.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication

import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisMiniHolterScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel

fun main() {

  // reportId is both the analysis id passed to startNewAnalysis and the screen's id, so they refer
  // to one analysis.
  val analysisId = TestEcgAnalysisId.fred233208LuisFelipe

  testApplication (
    extraInitOp = {
      analysisLogModule.level = LogLevel.VERBOSE
      appLogModule.level = LogLevel.VERBOSE
      val service by inject<EcgAnalysisServiceManager>()
      service.startNewAnalysis(analysisId.recordId, analysisId.reportId, KnownSpecies.UNKNOWN)
    },
    content = {
      EcgAnalysisMiniHolterScreen(analysisId.reportId).Content()
    }
  )
}
