package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.utils.FabState

/**
 * Returned from a DisposableEffect so that leaving composition replaces the FAB content with an
 * empty block.
 */
class ReportChartsFabDisposable(
    private val fabState: FabState,
) : DisposableEffectResult {
    // Resets the FAB content when the effect leaves composition.
    override fun dispose() = fabState.setFab { }
}
