/*
 * Turns a PpgData flow into a flow of sample ids; each collect re-collects the source through a
 * new SampleIdCollector.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.PpgData

class SampleIdFlow(private val source: Flow<PpgData>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(SampleIdCollector(collector))
    }
}
