/*
 * Starts a new ECG analysis for the shared fixed record and report inside a test application, then
 * shows the HRV screen for the same report id.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisHrvScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel

fun main() {
    val recordId = TestEcgAnalysisId.fred233208LuisFelipe
    // Only the analysis and app log modules are set to verbose here; core logging keeps its level.
    testApplication(start = {
        analysisLogModule.setLevel(LogLevel.VERBOSE)
        appLogModule.setLevel(LogLevel.VERBOSE)

        val service: EcgAnalysisServiceManager by inject()
        service.startNewAnalysis(recordId.recordId, recordId.reportId, KnownSpecies.UNKNOWN)
    }) {
        EcgAnalysisHrvScreen(reportId = recordId.reportId).Content()
    }
}
