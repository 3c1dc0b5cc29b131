package vet.inpulse.miroza.core.device.virtual

import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.util.data_generator.SampleGenerator
import vet.inpulse.miroza.core.util.timeInterval

private val logger = mirozaLogModule.getLogger("Virtual")

/**
 * Starts a coroutine that generates packets at a desired frequency.
 *
 * The packet is sent to the receiver via the callback [onPacketReady].
 * @param fs Sampling frequency.
 * @param numSamplesPerPacket Number of samples per packet.
 * @param dataGenerator Data generator that provides the samples.
 * @param onPacketReady Callback called for each generated packet. Must be non-blocking.
 *
 * @return the [Job] corresponding to the generator coroutine started.
 */
fun <T> CoroutineScope.startPacketGeneratorInterval(
    fs: Float,
    numSamplesPerPacket: Int,
    dataGenerator: SampleGenerator<out T>,
    onPacketReady: (packet: ModulePacket<T>) -> Unit
): Job {
    logger.d { "Launching coroutine to generate packets" }
    // This is the packet period in microseconds. For example, fs = 500 with 10 samples per packet
    // gives 20000 µs. Fractions are rounded away, and a NaN fs throws.
    val packetTs = (1e6 / fs * numSamplesPerPacket).roundToLong()
    var sampleId = 0
    return timeInterval(packetTs.toDuration(DurationUnit.MICROSECONDS)) {
        val packet = ModulePacket(
            sampleIdOfFirst = sampleId,
            samples = (0 until numSamplesPerPacket)
                .map { dataGenerator.nextSample() }.toList(),
            optionalData = null
        )
        // The id advances by sample count, so each packet's id is the index of its first sample.
        // The Int wraps past Int.MAX_VALUE.
        sampleId += numSamplesPerPacket
        onPacketReady(packet)
    }
}
