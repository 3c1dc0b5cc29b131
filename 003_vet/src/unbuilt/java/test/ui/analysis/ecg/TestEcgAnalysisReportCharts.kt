/*
 * Runs a test application that turns on verbose logging for three log modules, starts an ECG
 * analysis for one fixed test record with unknown species, and shows the report charts screen.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisReportChartsScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.coreLogModule

fun main() {
    val analysisId = TestEcgAnalysisId.fred233208LuisFelipe

    testApplication(setup = {
        analysisLogModule.setLevel(LogLevel.VERBOSE)
        appLogModule.setLevel(LogLevel.VERBOSE)
        coreLogModule.setLevel(LogLevel.VERBOSE)

        val serviceManager by inject<EcgAnalysisServiceManager>()
        serviceManager.startNewAnalysis(analysisId.recordId, analysisId.reportId, KnownSpecies.UNKNOWN)
    }) {
        // The screen gets the same reportId that was passed to startNewAnalysis in setup, so it
        // shows that analysis.
        EcgAnalysisReportChartsScreen(analysisId.reportId).Content()
    }
}
