/*
 * Collects three flows through the shared combineAndCollect helper and forwards each set of values
 * to the callback.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import vet.inpulse.app.shared.utils.combineAndCollect

internal class CombineThreeAndCollect(
    private val flow1: Flow<Any?>,
    private val flow2: Flow<Any?>,
    private val flow3: Flow<Any?>,
    private val op: (Any?, Any?, Any?) -> Unit
) {
    suspend operator fun invoke() {
        // Created once and reused for every emission.
        val action = CombineTripleAction(op)
        flow1.combineAndCollect(flow2, flow3) { first0, second0, third0 ->
            action(first0, second0, third0)
        }
    }
}
