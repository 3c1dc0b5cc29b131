/*
 * Counts lost NIBP samples by adding each reported gap's lost-sample count to the module's shared
 * running total.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.util.AcquisitionSampleGap

internal class NibpLostSampleCollector(private val module: NibpModuleImpl) :
    FlowCollector<AcquisitionSampleGap> {
    override suspend fun emit(value: AcquisitionSampleGap) {
        // This adds to the total rather than replacing it, so gaps of 3 and then 2 raise it by 5.
        module.nibpLostSamples.value += value.numSamplesLost
    }
}
