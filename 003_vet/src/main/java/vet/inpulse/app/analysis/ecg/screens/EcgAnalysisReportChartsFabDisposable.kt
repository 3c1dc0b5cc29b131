/*
 * On disposal of a Compose DisposableEffect, replaces the shared FabState's content with an empty
 * lambda.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.utils.FabState

class EcgAnalysisReportChartsFabDisposable(private val fabState: FabState) : DisposableEffectResult {
    override fun dispose() {
        fabState.setFab { }
    }
}
