/*
 * Adds each reported gap's lost-sample count to the owner's running ecgLostSamples total.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.util.AcquisitionSampleGap

internal class LegacyEcgModuleImplStartMonitoringLostSamplesCollector(private val owner: LegacyEcgModuleImpl) :
    FlowCollector<AcquisitionSampleGap> {
    override suspend fun emit(value: AcquisitionSampleGap) {
        // Gaps accumulate; for example, gaps of 3 and 5 raise the total by 8.
        owner.ecgLostSamples.value += value.numSamplesLost
    }
}
