/*
 * Renders the selected ECG analysis module's screen with an animated switch, after starting
 * key-event binding as an effect scoped to this composition; each module screen gets the shared
 * screen's analysisId.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules

// Shows the screen of the currently selected ECG analysis module.
internal class EcgAnalysisModuleContent(
    private val focusRequester: FocusRequester,
    private val selectedModule: State<EcgAnalysisModules>,
    private val screen: EcgAnalysisScreen,
) {
    @Composable
    fun Content() {
        // remember keeps one block across recompositions.
        val bindKeyEvent = remember { bindKeyEventBlock(focusRequester) }
        // With a constant key the block launches once when Content enters composition and is
        // cancelled when it leaves; recompositions don't restart it.
        LaunchedEffect("bindKeyEvent", bindKeyEvent)

        val shownSelectedModule = EcgAnalysisScreen.readSelectedModule(selectedModule)

        // During a transition the lambda runs for both the outgoing and the incoming module, so
        // the branches switch on its parameter.
        AnimatedContent(targetState = shownSelectedModule) { selectedModuleContent ->
            when (selectedModuleContent) {
                EcgAnalysisModules.MINI_HOLTER -> EcgAnalysisMiniHolterScreen(screen.analysisId).Content()
                EcgAnalysisModules.PARALLEL -> EcgAnalysisParallelScreen(screen.analysisId).Content()
                EcgAnalysisModules.MORPHOLOGY -> EcgAnalysisMorphologyScreen(screen.analysisId).Content()
                EcgAnalysisModules.HRV -> EcgAnalysisHrvScreen(screen.analysisId).Content()
                EcgAnalysisModules.REPORT -> EcgAnalysisReportConclusionScreen(screen.analysisId).Content()
                EcgAnalysisModules.PDF -> EcgAnalysisReportChartsScreen(screen.analysisId).Content()
            }
        }
    }
}
