/*
 * Turns each ECG module packet into one ECG data item per sample and emits these into the module's
 * ECG stream, after updating the sampling rate estimator with the packet's first sample id and
 * sample count.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.module.hardware.AdsCalculator
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

internal class EcgPacketConverter(
    private val samplingRateEstimator: SamplingRateEstimatorImpl,
    private val module: LegacyEcgModuleImpl,
    private val adsCalculator: AdsCalculator,
    private val referenceTimestamp: Lazy<Long>,
) : FlowCollector<ModulePacket<EcgModuleSample>> {
    override suspend fun emit(
        value: ModulePacket<EcgModuleSample>,
    ) {
        samplingRateEstimator.update(
            value.sampleIdOfFirst,
            value.samples.size,
        )
        value.samples.forEachIndexed { index, ecgModuleSample ->
            val channels = FloatArray(module.numChannels) { adsCalculator.adcToMilliVolts(ecgModuleSample.channels[it]) }
            // Sample ids count up from the packet's first id, e.g. first id 100 with three samples
            // gives 100, 101 and 102.
            val ecgData = module.createEcgData(
                referenceTimestamp.value,
                value.sampleIdOfFirst + index,
                channels,
            )
            module._ecgStream.emit(ecgData)
        }
    }
}
