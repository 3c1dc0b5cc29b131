/*
 * Opens a test application that starts a new ECG analysis for one fixed record and report, then
 * shows the analysis screen bound to that report id.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.coreLogModule

fun main() {
    val recordId = TestEcgAnalysisId.fred233208LuisFelipe
    // Before the analysis service is injected and started with species unknown, all three log
    // modules are set to verbose.
    testApplication(start = {
        analysisLogModule.setLevel(LogLevel.VERBOSE)
        appLogModule.setLevel(LogLevel.VERBOSE)
        coreLogModule.setLevel(LogLevel.VERBOSE)
        val service: EcgAnalysisServiceManager by inject()
        service.startNewAnalysis(recordId.recordId, recordId.reportId, KnownSpecies.UNKNOWN)
    }) {
        EcgAnalysisScreen(reportId = recordId.reportId).Content()
    }
}
