/*
 * Turns a flow of PPG data into the flow of their sample ids, one id per item, in upstream order.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.PpgData

internal class SampleIdFlow(
    private val flow: Flow<PpgData>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(SampleIdMapCollector(collector))
    }
}
