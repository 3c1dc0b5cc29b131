/*
 * Keeps a running total of lost PPG samples by adding each reported gap's count to the module's
 * ppgLostSamples value.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.util.AcquisitionSampleGap

internal class LostSamplesCollector(
    private val ppgModule: NewPpgModuleImpl
) : FlowCollector<AcquisitionSampleGap> {

    override suspend fun emit(value: AcquisitionSampleGap) {
        ppgModule.ppgLostSamples.value += value.numSamplesLost
    }
}
