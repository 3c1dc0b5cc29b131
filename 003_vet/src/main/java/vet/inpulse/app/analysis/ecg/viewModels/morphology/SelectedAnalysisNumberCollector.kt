/*
 * Maps each emitted analysis manager to its analysisNumber, emitting null downstream when the
 * manager is null.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.FlowCollector

class SelectedAnalysisNumberCollector<T>(
    private val downstream: FlowCollector<Int?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value passes this nullable cast and yields a null number.
        val it = value as EcgMorphologyAnalysisManager?
        val integer = it?.analysisNumber
        downstream.emit(integer)
    }
}
