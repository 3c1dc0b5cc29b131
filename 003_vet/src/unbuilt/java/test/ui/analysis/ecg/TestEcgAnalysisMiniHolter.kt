/*
 * Runs the mini-Holter ECG analysis screen as a standalone program for one fixed recording, with
 * both the app and analysis log modules at verbose level.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisMiniHolterScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel

fun main() {
    // One id pair feeds both steps: startNewAnalysis gets recordId and reportId, while the screen
    // is keyed by reportId alone.
    val analysisId = TestEcgAnalysisId.fred233208LuisFelipe

    // The block lambda sets up logging and starts the analysis with species left as UNKNOWN;
    // content only builds the screen.
    testApplication(
        block = {
            analysisLogModule.level = LogLevel.VERBOSE
            appLogModule.level = LogLevel.VERBOSE

            val service: EcgAnalysisServiceManager by inject()
            service.startNewAnalysis(
                recordId = analysisId.recordId,
                reportId = analysisId.reportId,
                species = KnownSpecies.UNKNOWN
            )
        },
        content = {
            EcgAnalysisMiniHolterScreen(
                analysisId = analysisId.reportId
            ).Content()
        }
    )
}
