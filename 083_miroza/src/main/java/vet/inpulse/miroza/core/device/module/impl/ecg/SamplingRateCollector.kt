/*
 * Forwards the value of each non-null sampling rate estimate to the module's updateSamplingRate.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.util.SamplingRateEstimate

/**
 * Applies each non-null [SamplingRateEstimate] emitted by
 * [vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl] to the module through
 * [vet.inpulse.miroza.core.device.module.impl.ecg.EcgPpgModuleForInMonitorBasic.updateSamplingRate].
 */
internal class SamplingRateCollector(
        private val module: EcgPpgModuleForInMonitorBasic,
) : FlowCollector<SamplingRateEstimate?> {

    override suspend fun emit(value: SamplingRateEstimate?) {
        // A null estimate is skipped, so updateSamplingRate is not called for it.
        value?.apply {
            // estimateValue is read from the received estimate through the apply receiver.
            module.updateSamplingRate(estimateValue)
        }
    }
}
