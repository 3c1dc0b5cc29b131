package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.message.EcgPpgData
import vet.inpulse.miroza.core.util.SamplingRateEstimatorImpl

/**
 * The firstPacketId ref and the estimator are shared state, so one instance should serve a single
 * stream of packets.
 */
internal class EcgPacketCollector(
    private val firstPacketId: Ref.IntRef,
    private val ppgSamplingRateEstimator: SamplingRateEstimatorImpl,
    private val module: EcgPpgModuleForInMonitorBasic,
    private val tsEcg: Double,
    private val tsPpg: Double,
    private val firstSampleTimestamp: Lazy<Long>
) : FlowCollector<EcgPpgData> {
    /**
     * The reference id is captured before the estimator update and the sample emission, so even
     * the first packet is stamped against itself.
     */
    override suspend fun emit(packet: EcgPpgData) {
        // The first received packet id is the reference for all later packets
        if (firstPacketId.element < 0) {
            firstPacketId.element = packet.packetId
        }

        ppgSamplingRateEstimator.update(packet.packetId, 1)

        // Forced lazily here so the first timestamp is fixed on the first packet and reused
        // unchanged for every later one.
        val firstTimestamp = firstSampleTimestamp.value
        module.emitEcgSamples(firstTimestamp, packet, tsEcg, firstPacketId.element)
        module.emitPpgSample(firstTimestamp, packet, tsPpg, firstPacketId.element)
    }
}
