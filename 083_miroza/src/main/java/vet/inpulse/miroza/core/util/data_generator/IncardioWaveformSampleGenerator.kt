/*
 * Replays per-channel waveform streams as ECG samples. Each channel's stream is loaded into memory
 * once and read as 32-bit floats after a 4-byte prefix, and it loops back to the start when
 * exhausted. Every sample reads one voltage per channel, converts it to an ADC count and reorders
 * the channels.
 */
package vet.inpulse.miroza.core.util.data_generator

import okio.Buffer
import okio.BufferedSource
import okio.Source
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample

class IncardioWaveformSampleGenerator(
    private val sampleStreams: List<Source>,
    gain: Int = 2,
) : SampleGenerator<EcgModuleSample> {
    private val numChannels = sampleStreams.size
    /**
     * Loaded lazily on first use, which drains the source streams into these buffers.
     */
    private val buffers by lazy {
        val buffers = sampleStreams.map { source -> (Buffer().also { it.writeAll(source) }) }
        // Streams of different lengths are truncated to the shortest one
        val firstSize = buffers.first().size
        if (buffers.any { it.size != firstSize }) {
            val smallest = buffers.minBy { it.size }.size
            buffers.map { buffer ->
                Buffer().also { it.write(buffer, smallest) }
            }
        } else {
            buffers
        }
    }
    /**
     * Per-channel read cursors; a null entry makes the next read restart that channel from its
     * beginning.
     */
    private var peekedBuffers: MutableList<BufferedSource?> = MutableList(numChannels) { null }
    private val adsCalculator = Ads129xCalculator(vRef = 2.4f, gain = gain)

    private fun useBuffer(channel: Int): BufferedSource {
        val peeked = peekedBuffers[channel]
        if (peeked == null || peeked.exhausted()) {
            // peek reads without consuming, so buffers[channel] keeps its data and every cycle can
            // start over.
            val newBuffer = buffers[channel].peek()
            peekedBuffers[channel] = newBuffer
            newBuffer.skip(4) // Skip the 4-byte prefix at the start of each stream
            return newBuffer
        }
        return peeked
    }

    override fun reset() {
        for (it in peekedBuffers.indices) {
            peekedBuffers[it] = null
        }
    }

    override fun nextSample(): EcgModuleSample {
        val samples = IntArray(numChannels) {
            val voltage = Float.fromBits(useBuffer(it).readInt())
            adsCalculator.voltageToAdc(voltage)
        }
        // Reorder channels
        if (numChannels > 3) {
            swap(samples, 2, 7)
        }
        // With 3 channels [a,b,c], swapping 0 and 2 gives [c,b,a], then swapping 1 and 2 gives
        // [c,a,b].
        swap(samples, 0, 2)
        swap(samples, 1, 2)

        return EcgModuleSample(
            leadOff = ByteArray(3),
            channels = samples,
        )
    }

    private fun swap(array: IntArray, source: Int, dest: Int) {
        val temp = array[dest]
        array[dest] = array[source]
        array[source] = temp
    }
}
