/*
 * Feeds the estimator's estimatedSamplingRate flow into an EstimatedSamplingRateCollector, so the
 * module's ECG sampling rate follows each estimate; invoke suspends while collecting.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class EstimatedSamplingRateLambda(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val module: NewEcgModuleImpl
) {

    suspend operator fun invoke(scope: CoroutineScope) {

        samplingRateEstimator
        .estimatedSamplingRate
        .collect( EstimatedSamplingRateCollector(module) )

    }

}
