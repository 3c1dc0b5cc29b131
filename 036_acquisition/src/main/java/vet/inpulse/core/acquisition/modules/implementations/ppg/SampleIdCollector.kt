/*
 * Adapts a collector of sample ids so it can collect PpgData, passing on only each item's
 * sampleId.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.PpgData

class SampleIdCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<PpgData> {
    override suspend fun emit(value: PpgData) = downstream.emit(value.sampleId)
}
