/*
 * Opens the parallel ECG analysis screen on its own for one fixed test analysis, with analysis and
 * app logging set to verbose and an analysis started through the injected service manager.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisParallelScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.LogLevel

fun main() {
    val analysisId = TestEcgAnalysisId.fred233208LuisFelipe
    testApplication(
        extraInitOp = {
            analysisLogModule.level = LogLevel.VERBOSE
            appLogModule.level = LogLevel.VERBOSE
            val service: EcgAnalysisServiceManager by inject()
            service.startNewAnalysis(analysisId.recordId, analysisId.reportId, KnownSpecies.UNKNOWN)
        }
    ) {
        // Built from the same reportId that was passed to startNewAnalysis in the init block
        // above.
        val screen = EcgAnalysisParallelScreen(analysisId.reportId)
        screen.Content()
    }
}
