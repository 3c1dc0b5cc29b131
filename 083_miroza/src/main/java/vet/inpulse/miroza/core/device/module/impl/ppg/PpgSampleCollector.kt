/*
 * Turns each module packet of PPG samples into timestamped PpgData items and emits them on the
 * module's stream. The first packet sets a reference, held in the shared ObjectRef: its first
 * sample id, and a timestamp set back from the clock by the packet's length at the initial sample
 * period. Later samples get ids relative to that reference. Their timestamps are spaced by
 * initialSamplePeriodMillis from it, not by the estimated rate.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class PpgSampleCollector<T>(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val referenceSampleIdWithTimestamp: Ref.ObjectRef<SampleIdWithTimestamp>,
    private val ppgModule: NewPpgModuleImpl,
    private val initialSamplePeriodMillis: Double,
) : FlowCollector<ModulePacket<PpgModuleSample>> {
    override suspend fun emit(value: ModulePacket<PpgModuleSample>) {
        // Update to sampling rate estimator.
        samplingRateEstimator.update(value.sampleIdOfFirst, value.samples.size)

        // Initialize data we need to calculate timestamps
        if (!referenceSampleIdWithTimestamp.element.isInitialized) {
            // Example: 10 samples at a 4 ms period give a reference timestamp 40 ms before now, so
            // the newest sample counts as arriving now.
            referenceSampleIdWithTimestamp.element = SampleIdWithTimestamp(
                sampleId = value.sampleIdOfFirst,
                // The timestamp of the first sample in this packet.
                timestamp = ppgModule.clock.now().toEpochMilliseconds() - (value.samples.size * initialSamplePeriodMillis).roundToLong(),
            )
        }

        // Unpack all ppg samples.
        value.samples.forEachIndexed { index, ppgSample ->
            val referenceSampleId = referenceSampleIdWithTimestamp.element.sampleId
            // If a packet starts at id 150 and the reference is 100, its samples get ids 50, 51
            // and so on.
            val sampleId = value.sampleIdOfFirst - referenceSampleId + index
            val timestamp =
                referenceSampleIdWithTimestamp.element.timestamp + (sampleId * initialSamplePeriodMillis).roundToLong()
            val data = PpgData(
                sampleId = sampleId,
                red = ppgModule.getConvertedRed(ppgSample),
                infrared = ppgModule.getConvertedIr(ppgSample),
                status = ppgSample.calibrationInfo.status,
                redRaw = ppgSample.redRaw,
                infraredRaw = ppgSample.infraredRaw,
                redLightRaw = ppgSample.redLightRaw,
                infraredLightRaw = ppgSample.infraredLightRaw,
                calibrationInfo = ppgSample.calibrationInfo,
                timestamp = timestamp
            )
            // Samples are emitted one at a time in packet order.
            ppgModule._ppgStream.emit(data)
        }
    }
}
