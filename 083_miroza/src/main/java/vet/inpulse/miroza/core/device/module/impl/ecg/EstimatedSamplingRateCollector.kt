/*
 * Copies each non-null sampling rate estimate into the module's ecgSamplingRate value, so null
 * emissions leave the last rate in place.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.util.SamplingRateEstimate

internal class EstimatedSamplingRateCollector(
    private val module: NewEcgModuleImpl
) : FlowCollector<SamplingRateEstimate?> {

    override suspend fun emit(value: SamplingRateEstimate?) {
        value?.also {
            module.ecgSamplingRate.value = it.estimateValue
        }
    }

}
