package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

/**
 * Collects the estimated PPG sampling rate flow and delivers values to
 * [SamplingRateCollector].
 */
internal class SamplingRateWatcher(
        val ppgSamplingRateEstimator: SamplingRateEstimatorImpl,
        val module: EcgPpgModuleForInMonitorBasic,
) {

    /**
     * This suspends for as long as the estimator's flow keeps emitting; cancel the calling
     * coroutine to stop it.
     */
    suspend fun watch() {
        ppgSamplingRateEstimator.estimatedSamplingRate.collect(
                SamplingRateCollector(module)
        )
    }
}
