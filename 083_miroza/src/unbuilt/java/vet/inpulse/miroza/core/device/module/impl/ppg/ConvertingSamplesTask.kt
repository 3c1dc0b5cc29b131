/*
 * Converts incoming PPG data into sample packets. It takes the engine's incoming messages and
 * keeps only PPG data messages from the epoch current at start. It unwraps them and hands them to
 * ConvertingSamplesCollector with the rate estimator, a shared reference sample and the initial
 * sample period. Collection is bounded by the engine's stop signal.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

// Initial reference sample id.
private const val initialReferenceSampleId = -1

internal class ConvertingSamplesTask(
    private val initialSamplingRate: Float,
    private val ppgModule: NewPpgModuleImpl,
    private val samplingRateEstimator: SamplingRateEstimatorImpl
) {
    suspend fun run() {
        // Computed in Double so the period keeps its fraction, e.g. 250 Hz gives 4.0 ms and 300 Hz
        // gives about 3.33 ms.
        val initialSamplePeriodMillis = 1000 / initialSamplingRate.toDouble()

        // Reference sample id and timestamp
        // Initially the latest sample id is not known.
        val referenceSampleIdWithTimestamp =
            Ref.ObjectRef<SampleIdWithTimestamp?>().apply {
                // The reference lives in a mutable Ref box, so the collector can replace it as
                // samples arrive.
                element =
                    SampleIdWithTimestamp(
                        initialReferenceSampleId,
                        ppgModule.clock.now().toEpochMilliseconds()
                    )
            }

        // Read once, so messages from a later epoch are dropped.
        val epoch = ppgModule.interactor.engine.currentEpoch

        ppgModule.interactor.engine.incomingMessageStream
            .whileStopNotSignaled(ppgModule.interactor.engine.onStopSignal)
            // Only PPG data messages of the epoch current at start.
            .filter { it.epoch == epoch && it.message is PpgDataMessage }
            .map { it.message as PpgDataMessage }
            .run {
                ConvertingSamplesMapFlow(this)
            }
            .collect(
                ConvertingSamplesCollector(
                    samplingRateEstimator,
                    referenceSampleIdWithTimestamp,
                    ppgModule,
                    initialSamplePeriodMillis
                )
            )
    }
}
