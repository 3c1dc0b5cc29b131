/*
 * Copies each non-null sampling-rate estimate into the owner's ecgSamplingRate state.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.util.SamplingRateEstimate

internal class LegacyEcgModuleImplStartConvertingEcgDataEstimateCollector(private val owner: LegacyEcgModuleImpl) :
    FlowCollector<SamplingRateEstimate?> {
    override suspend fun emit(estimate: SamplingRateEstimate?) {
        // A null estimate is ignored, so the last known rate stays in place.
        if (estimate != null) {
            owner.ecgSamplingRate.value = estimate.estimateValue
        }
    }
}
