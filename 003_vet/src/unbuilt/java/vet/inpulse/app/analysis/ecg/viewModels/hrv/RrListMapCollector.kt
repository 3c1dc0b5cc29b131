/*
 * Forwards each incoming batch to unsafeFlow after passing it through toRRList, with the same
 * list-of-lists type on both sides.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.utils.toRRList

class RrListMapCollector(
    private val unsafeFlow: FlowCollector<List<List<Float>>>
) : FlowCollector<List<List<Float>>> {
    override suspend fun emit(value: List<List<Float>>) {
        unsafeFlow.emit(value.toRRList())
    }

}
