/*
 * Wraps the mini-holter view model as an (IntRange) -> Unit callback that forwards the visible
 * chart index range to updateVisibleChartIndexes.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel

internal class MiniHolterVisibleChartIndexesUpdater(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (IntRange) -> Unit {
    override fun invoke(indexes: IntRange) {
        viewModel.updateVisibleChartIndexes(indexes)
    }
}
