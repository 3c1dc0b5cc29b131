package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.FlowCollector

class EcgAnalysisMorphologyViewModelImplSpecialInlinedMap3Collector<T>(
    private val thisUnsafeFlow: FlowCollector<Int?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null manager emits null rather than being skipped, so downstream sees the absence.
        val it = value as EcgMorphologyAnalysisManager?
        val integer = it?.analysisNumber
        thisUnsafeFlow.emit(integer)
    }
}
