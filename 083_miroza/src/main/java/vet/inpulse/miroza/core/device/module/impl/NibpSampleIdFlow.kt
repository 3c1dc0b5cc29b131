/*
 * Exposes a NibpData flow as a flow of sample ids, where each collect re-collects the source
 * through NibpSampleIdCollector and emits one id per element.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.NibpData

class NibpSampleIdFlow(private val flow: Flow<NibpData>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(NibpSampleIdCollector(collector))
}
