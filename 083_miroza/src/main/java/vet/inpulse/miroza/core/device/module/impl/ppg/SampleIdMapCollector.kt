/*
 * Forwards only the sample id of each PPG data item to the downstream integer collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.PpgData

internal class SampleIdMapCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<PpgData> {

    override suspend fun emit(value: PpgData) {
        collector.emit(value.sampleId)
    }
}
