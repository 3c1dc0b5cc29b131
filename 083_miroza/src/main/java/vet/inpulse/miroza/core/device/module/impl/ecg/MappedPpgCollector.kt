/*
 * Turns each collected value into its PpgData sampleId and forwards that integer downstream.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.PpgData

class MappedPpgCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not PpgData makes this cast throw ClassCastException.
        this.downstream.emit((value as PpgData).sampleId)
    }
}
