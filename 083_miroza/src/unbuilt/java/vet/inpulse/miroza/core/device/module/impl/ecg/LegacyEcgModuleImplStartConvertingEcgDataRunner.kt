/*
 * Runs the sampling-rate update. Invoking it collects the estimator's estimatedSamplingRate and
 * hands every estimate to a collector that stores the non-null ones in the owner's
 * ecgSamplingRate.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class LegacyEcgModuleImplStartConvertingEcgDataRunner(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val owner: LegacyEcgModuleImpl
) {
    // Collecting a state flow never completes normally
    suspend operator fun invoke() = samplingRateEstimator.estimatedSamplingRate.collect(
        LegacyEcgModuleImplStartConvertingEcgDataEstimateCollector(
            owner
        )
    )
}
