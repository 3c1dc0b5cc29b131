/*
 * Binds a view model into a two-argument function object; invoking it forwards the downsampled
 * index and then the module to scrollToIndexOnModule, keeping that argument order, and holds no
 * state beyond the receiver.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class ScrollToIndexOnModuleFunction(private val receiver: EcgAnalysisHrvViewModel) : Function2<Int, EcgAnalysisModules, Unit>, Function<Unit> {
    public override operator fun invoke(absoluteDownsampledIndex: Int, module: EcgAnalysisModules) {
        receiver.scrollToIndexOnModule(absoluteDownsampledIndex, module)
    }
}
