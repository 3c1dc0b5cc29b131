/*
 * Converts incoming engine messages into ECG samples. The current epoch is read first, and the
 * message stream is bounded by whileStopNotSignaled on the engine's stop signal and filtered to
 * that epoch. Each payload is cast to EcgData and handed to an EcgDataConvertingCollector, along
 * with the estimator, the ADS calculator, the starting sample period and a shared reference
 * sample. invoke suspends until that stream ends.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.module.hardware.AdsCalculator
import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

private class StartConvertingEcgDataLambda(
    private val initialSamplingRate: Float,
    private val module: NewEcgModuleImpl,
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val adsCalculator: AdsCalculator
) {

    suspend operator fun invoke(scope: CoroutineScope) {

        // Converts the rate to a period in milliseconds, so 250 Hz gives 1000.0 / 250 = 4.0 ms per
        // sample.
        val initialSamplePeriodMillis = 1000.0 / initialSamplingRate

        // shared with the collector, which may replace the reference sample
        val referenceSampleIdWithTimestamp = Ref.ObjectRef<SampleIdWithTimestamp>().apply {
            // The reference starts at sample id -1, stamped with the module clock's current time
            // in epoch milliseconds.
            element = SampleIdWithTimestamp(-1, module.clock.now().toEpochMilliseconds())
        }

        // The epoch is read once, before collection starts, so messages tagged with any later
        // epoch are filtered out.
        module.interactor
        .let { interactor ->
            interactor
            .engine
            .currentEpoch
            .let { epoch ->

                interactor
                .engine
                .incomingMessageStream
                .whileStopNotSignaled(
                    interactor
                    .engine
                    .onStopSignal
                )
                // only messages that belong to the current epoch
                .filter {
                    it.epoch == epoch
                }
                .map {
                    it.data
                }
                .map {
                    // A payload that is not EcgData makes this cast throw ClassCastException,
                    // which ends the collection.
                    it as EcgData
                }
                .collect(
                    EcgDataConvertingCollector(
                        samplingRateEstimator,
                        referenceSampleIdWithTimestamp,
                        module,
                        initialSamplePeriodMillis,
                        adsCalculator,
                        scope
                    )
                )

            }
        }

    }

}
