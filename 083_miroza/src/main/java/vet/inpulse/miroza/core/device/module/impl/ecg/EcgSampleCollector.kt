/*
 * Turns ECG sample packets into timestamped per-sample EcgData on the module's ECG stream. Each
 * packet updates the sampling rate estimator. The first packet sets a shared reference sample id
 * and time in an ObjectRef. Every sample is then numbered and timed against that reference at the
 * fixed initial period.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.module.hardware.AdsCalculator
import vet.inpulse.miroza.core.device.module.impl.SampleIdWithTimestamp
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class EcgSampleCollector(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val referenceSampleIdWithTimestamp: Ref.ObjectRef<SampleIdWithTimestamp>,
    private val module: NewEcgModuleImpl,
    private val initialSamplePeriodMillis: Double,
    private val adsCalculator: AdsCalculator,
    private val scope: CoroutineScope,
) : FlowCollector<ModulePacket<EcgModuleSample>> {
    override suspend fun emit(packet: ModulePacket<EcgModuleSample>) {
        samplingRateEstimator.update(packet.sampleIdOfFirst, packet.samples.size)
        if (!referenceSampleIdWithTimestamp.element.isInitialized) {
            // The first packet's first sample is placed one packet duration before now.
            val now = module.clock.now().toEpochMilliseconds()
            // With 10 samples per packet and a 4 ms period, the reference time is now minus 40 ms.
            val numSamplesPerPacket = packet.samples.size
            referenceSampleIdWithTimestamp.element = SampleIdWithTimestamp(
                packet.sampleIdOfFirst,
                now - (numSamplesPerPacket * initialSamplePeriodMillis).roundToLong(),
            )
        }
        packet.samples.forEachIndexed { idx, sample ->
            val rawLeadData = FloatArray(module.numChannels) { channelIndex ->
                adsCalculator.adcToMilliVolts(sample.channels[channelIndex])
            }
            val reference = referenceSampleIdWithTimestamp.element
            // Ids are relative to the reference, so the first sample is 0; with reference id 1000,
            // a packet starting at 1010 and index 2, the id is 12.
            val sampleId = packet.sampleIdOfFirst - reference.sampleId + idx
            // Timing uses the initial period, not the estimated rate: at 4 ms, sample 12 is 48 ms
            // after the reference time.
            val timestamp = reference.timestamp + (initialSamplePeriodMillis * sampleId).roundToLong()

            val leadOff = sample.leadOff
            // A missing lead-off reading counts as all leads on, so the sample is still emitted.
            val leadOffData = if (leadOff != null) {
                module.leadOffBuilder(leadOff)
            } else {
                module.logger.d { "Lead off data is null. Using all leads ON." }
                EcgLeadOff.ALL_ON
            }

            val data = EcgData(sampleId, module.leadDataBuilder(rawLeadData), leadOffData, timestamp)
            module._ecgStream.emit(data)
        }
    }
}
