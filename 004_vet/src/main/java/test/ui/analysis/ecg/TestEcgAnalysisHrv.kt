package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisHrvScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel

/**
 * Main function for testing the ECG analysis HRV functionality.
 * This function sets up the test environment and renders the EcgAnalysisHrvScreen.
 */
fun main() {
    // Uses a fixed known study rather than a generated record, so the HRV screen shows real
    // recorded data.
    val ecgStudyId = TestEcgAnalysisId.fred233208LuisFelipe

    testApplication(
        extraInitOp = {
            analysisLogModule.level = LogLevel.VERBOSE
            appLogModule.level = LogLevel.VERBOSE
            // Get the necessary service
            val analysisService by inject<EcgAnalysisServiceManager>()

            // Start the new analysis
            analysisService.startNewAnalysis(
                recordId = ecgStudyId.recordId,
                reportId = ecgStudyId.reportId,
                species = KnownSpecies.UNKNOWN
            )
        }
    ) {
        // Render the HRV screen
        EcgAnalysisHrvScreen(ecgStudyId.reportId).Content()
    }
}
