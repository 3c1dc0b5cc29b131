/*
 * Turns a byte source of length-prefixed NIBP protocol messages into single samples, one per
 * nextSample call. reset copies the whole source into buffer through a peek, so the source is not
 * consumed and each reset starts again from its beginning; requestNibpProcedure only calls reset.
 * buffer starts empty, so nextSample returns null until reset or a request has run. nextSample
 * first drains queued samples and only then decodes the next message, queuing every sample it
 * holds.
 */
package vet.inpulse.miroza.core.util.data_generator.nibp

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

import okio.Buffer
import okio.BufferedSource

import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.util.data_generator.NibpSampleGenerator
import vet.inpulse.shared.models.NibpProcedureRequest

class NibpSampleGeneratorImpl(private val rawSource: BufferedSource) : NibpSampleGenerator {

    private val buffer = Buffer()
    private val singleMessageBuffer = Buffer()
    /**
     * Holds at most 50 decoded samples; with DROP_LATEST a send to a full channel drops the new
     * sample instead of suspending or failing.
     */
    private val deserializedSamples = Channel<NibpModuleSample>(50, BufferOverflow.DROP_LATEST)

    override fun requestNibpProcedure(request: NibpProcedureRequest) {
        reset()
    }

    override fun nextSample(): NibpModuleSample? {
        nextDeserializedSample()?.also { return@nextSample it }
        if (!buffer.exhausted()) {
            // Each message is prefixed with its length as an int
            val size = buffer.readInt()
            singleMessageBuffer.clear()
            buffer.read(singleMessageBuffer, size.toLong())

            val nibpMessage = InPulseProtocolV2.deserializeNibpData(singleMessageBuffer)

            for (sample in nibpMessage.samples) {
                deserializedSamples.trySend(sample)
            }
            return nextDeserializedSample()
        }
        return null
    }

    override fun reset() {
        buffer.clear()
        rawSource.peek().readAll(buffer)
    }

    private fun nextDeserializedSample(): NibpModuleSample? =
        deserializedSamples.tryReceive().getOrNull()

    companion object {
        private const val TAG = "NibpSampleGenerator"
    }

}
