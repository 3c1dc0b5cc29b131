package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.OtaAckChunk
import vet.inpulse.miroza.core.protocol.message.OtaChunk

/**
 * Checks if a message is an ACK for a specific chunk.
 */
internal class AckMatcher(
    private val chunk: OtaChunk
) {
    /**
     * A match needs both the ACK message type and an equal sequence number, so ACKs for other
     * chunks are skipped.
     */
    operator fun invoke(message: Message): Boolean =
        message is OtaAckChunk &&
            message.sequenceNumber == chunk.sequenceNumber
}
