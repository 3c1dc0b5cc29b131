/*
 * Combines two flows into pairs and passes each pair, unpacked, to one callback.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal class CombineTwoAndCollect(
    private val flow1: Flow<Any?>,
    private val flow2: Flow<Any?>,
    private val op: (Any?, Any?) -> Unit,
) {
    suspend operator fun invoke() {
        // Emits nothing until both flows have emitted, then a pair on each new value from either.
        val combinedFlow = combine(flow1, flow2) { first0, second0 ->
            val transform = CombinePairTransform()
            transform(first0, second0)
        }
        val action = CombinedPairAction(op)
        combinedFlow.collectLatest { pair -> action(pair) }
    }
}
