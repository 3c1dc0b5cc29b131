package vet.inpulse.miroza.core.util

import java.io.Closeable

import okio.Sink
import okio.buffer

import vet.inpulse.miroza.core.io.engine.CommunicationInterceptor
import vet.inpulse.miroza.core.protocol.message.MessageType

/**
 * Writes received and sent messages to the given outputs, each prefixed by its length.
 *
 * @param receivedOutput The output stream to write received (incoming) messages to.
 * @param sentOutput The output stream to write sent messages to.
 * @param filterReceived If true, only write received messages of the given types.
 * @param receivedFilter The message types to write to the received stream.
 * @param filterSent If true, only write sent messages of the given types.
 * @param sentFilter The message types to write to the sent stream.
 * @param skipCmdByte If true, remove the command byte from the message.
 */
class CommunicationStreamSaver(
    receivedOutput: Sink,
    sentOutput: Sink,
    private val filterReceived: Boolean = true,
    private val receivedFilter: Set<MessageType> = setOf(),
    private val filterSent: Boolean = true,
    private val sentFilter: Set<MessageType> = setOf(),
    private val skipCmdByte: Boolean = true
): CommunicationInterceptor, Closeable {

    /**
     * Writes collect in these buffers and reach the sinks only when they fill or on close, so
     * unflushed data is lost if close is never called.
     */
    private val receivedOutputBuffer = receivedOutput.buffer()
    private val sentOutputBuffer = sentOutput.buffer()

    override fun onMessageReceived(messageType: MessageType, data: ByteArray) {
        // ignore empty data
        if (skipCmdByte && data.size <= 1)
            return
        // Dropping the command byte shifts the payload start to index 1 and shrinks the length by
        // one, so a 5-byte message is stored as length 4 followed by bytes 1 to 4.
        val offset = if(skipCmdByte) 1 else 0
        val size = if(skipCmdByte) data.size - 1 else data.size
        if(!filterReceived) {
            // Each record is a 4-byte big-endian length followed by that many bytes, so a reader
            // can split the stream.
            receivedOutputBuffer.writeInt(size)
            receivedOutputBuffer.write(data, offset, size)
        } else if(receivedFilter.contains(messageType)) {
            receivedOutputBuffer.writeInt(size)
            receivedOutputBuffer.write(data, offset, size)
        }
    }

    override fun onMessageSent(messageType: MessageType, data: ByteArray) {
        // ignore empty data
        if (skipCmdByte && data.size <= 1)
            return
        val offset = if(skipCmdByte) 1 else 0
        val size = if(skipCmdByte) data.size - 1 else data.size
        if(!filterSent) {
            sentOutputBuffer.writeInt(size)
            sentOutputBuffer.write(data, offset, size)
        } else if(sentFilter.contains(messageType)) {
            sentOutputBuffer.writeInt(size)
            sentOutputBuffer.write(data, offset, size)
        }
    }

    override fun close() {
        // Only flushes; the underlying sinks stay open and remain owned by the caller.
        receivedOutputBuffer.flush()
        sentOutputBuffer.flush()
    }

}
