/*
 * Copies each new sampling rate estimate into the module's ppgSamplingRate.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.util.SamplingRateEstimate

internal class SamplingRateCollector(
    private val ppgModule: NewPpgModuleImpl
) : FlowCollector<SamplingRateEstimate?> {

    override suspend fun emit(value: SamplingRateEstimate?) {
        // A null estimate or value is skipped, so the last known rate stays in place.
        value?.estimateValue?.let {
            ppgModule.ppgSamplingRate.value = it
        }
    }
}
