package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow mapping each emitted manager to its analysisNumber, passing null through when no
 * manager is present.
 */
class EcgAnalysisMorphologyViewModelImplSpecialInlinedMap3(
    private val thisUnsafeTransformInlined: Flow<EcgMorphologyAnalysisManager?>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        thisUnsafeTransformInlined.collect(EcgAnalysisMorphologyViewModelImplSpecialInlinedMap3Collector(collector))
    }
}
