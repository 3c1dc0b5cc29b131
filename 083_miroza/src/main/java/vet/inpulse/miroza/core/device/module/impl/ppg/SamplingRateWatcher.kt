/*
 * Feeds the estimator's rate estimates into the PPG module; watch suspends while the estimate flow
 * is collected and returns only when that flow completes.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class SamplingRateWatcher(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val ppgModule: NewPpgModuleImpl
) {
    suspend fun watch() {
        samplingRateEstimator.estimatedSamplingRate.collect(
            SamplingRateCollector(ppgModule)
        )
    }
}
