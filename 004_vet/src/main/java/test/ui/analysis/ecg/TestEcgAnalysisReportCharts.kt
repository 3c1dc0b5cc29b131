/*
 * Opens the ECG report charts screen on its own for the same fixed test analysis, with analysis,
 * app and core logging all set to verbose.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisReportChartsScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.log.LogLevel

fun main() {
    val analysisId = TestEcgAnalysisId.fred233208LuisFelipe
    // The init block starts an analysis from the record and report ids, with the species set to
    // UNKNOWN.
    testApplication(
        extraInitOp = {
            analysisLogModule.level = LogLevel.VERBOSE
            appLogModule.level = LogLevel.VERBOSE
            coreLogModule.level = LogLevel.VERBOSE
            val service: EcgAnalysisServiceManager by inject()
            service.startNewAnalysis(analysisId.recordId, analysisId.reportId, KnownSpecies.UNKNOWN)
        }
    ) {
        // Built from the same reportId that was passed to startNewAnalysis.
        val screen = EcgAnalysisReportChartsScreen(analysisId.reportId)
        screen.Content()
    }
}
