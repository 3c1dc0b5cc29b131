/*
 * Shows the ECG analysis screen for the module in selectedModule, and asks the focus requester for
 * focus when this content enters composition. Reading selectedModule.value in invoke means a
 * module change recomposes this content, and AnimatedContent animates between the old and new
 * screens. Each module screen gets the same analysisId from analysisScreen.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules

internal class KeyEventContent(
    private val focusRequester: FocusRequester,
    private val selectedModule: State<EcgAnalysisModules>,
    private val analysisScreen: EcgAnalysisScreen,
) {
    @Composable
    operator fun invoke() {
        // Focus the key event target once so key events reach the screen
        val keyEvent = remember<suspend CoroutineScope.() -> Unit> { { focusRequester.requestFocus() } }
        // The constant string key stops the effect from restarting on recomposition. It runs again
        // only if this content leaves composition and comes back.
        LaunchedEffect("bindKeyEvent", keyEvent)

        // The lambda gets its own target module, so the outgoing screen keeps its module while the
        // transition runs.
        AnimatedContent(selectedModule.value) { selectedContent ->
            when(selectedContent) {
                EcgAnalysisModules.MINI_HOLTER ->
                    EcgAnalysisMiniHolterScreen(analysisScreen.analysisId)
                        .Content()
                EcgAnalysisModules.PARALLEL ->
                    EcgAnalysisParallelScreen(analysisScreen.analysisId)
                        .Content()
                EcgAnalysisModules.MORPHOLOGY ->
                    EcgAnalysisMorphologyScreen(analysisScreen.analysisId)
                        .Content()
                EcgAnalysisModules.HRV ->
                    EcgAnalysisHrvScreen(analysisScreen.analysisId)
                        .Content()
                // REPORT maps to the conclusion screen and PDF to the charts screen.
                EcgAnalysisModules.REPORT ->
                    EcgAnalysisReportConclusionScreen(analysisScreen.analysisId)
                        .Content()
                EcgAnalysisModules.PDF ->
                    EcgAnalysisReportChartsScreen(analysisScreen.analysisId)
                        .Content()
            }
        }
    }
}
