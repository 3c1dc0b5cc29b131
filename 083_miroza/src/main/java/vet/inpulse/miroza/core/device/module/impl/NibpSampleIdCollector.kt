/*
 * Maps each NibpData to its sampleId and forwards that integer to the wrapped collector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.NibpData

class NibpSampleIdCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<NibpData> {
    override suspend fun emit(value: NibpData) = collector.emit(value.sampleId)
}
