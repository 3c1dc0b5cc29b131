/*
 * Turns a view model into a callback taking a nullable IntRange; the range, null included, goes to
 * selectAnalysisRegionIndexes with no check here.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.ranges.IntRange
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class SelectAnalysisRegionIndexesFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<IntRange?, Unit>, Function<Unit> {
    public override operator fun invoke(absoluteIndexes: IntRange?) {
        receiver.selectAnalysisRegionIndexes(absoluteIndexes)
    }
}
