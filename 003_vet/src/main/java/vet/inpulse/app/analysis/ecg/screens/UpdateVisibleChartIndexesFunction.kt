/*
 * Binds a view model into a callback taking a non-null IntRange of downsampled absolute indexes
 * and forwards it unchanged to updateVisibleChartIndexes on each call.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateVisibleChartIndexesFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<IntRange, Unit>, Function<Unit> {
    public override operator fun invoke(downSampledAbsoluteIndexes: IntRange) {
        receiver.updateVisibleChartIndexes(downSampledAbsoluteIndexes)
    }
}
