/*
 * Wraps a view model as an Int function; invoking it forwards a downsampled absolute index to
 * updateRIndex without changing it.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class UpdateRIndexFunction(private val receiver: EcgAnalysisHrvViewModel) : Function1<Int, Unit>, Function<Unit> {
    public override operator fun invoke(downSampledAbsoluteIndex: Int) {
        receiver.updateRIndex(downSampledAbsoluteIndex)
    }
}
