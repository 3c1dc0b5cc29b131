package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.util.AcquisitionSampleGap

/**
 * Adds the number of samples lost in each reported gap to the module's lost sample count.
 */
private class LostSamplesCollector(
    private val module: NewEcgModuleImpl
) : FlowCollector<AcquisitionSampleGap> {

    override suspend fun emit(value: AcquisitionSampleGap) {
        // The count only grows here; it is never reset in this collector.
        module.ecgLostSamples.value += value.numSamplesLost
    }

}
