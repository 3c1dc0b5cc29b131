package vet.inpulse.miroza.core.protocol.message

/**
 * OtaAckChunk is a message sent by the device to acknowledge a chunk of data received from the phone. It includes the
 * sequence number of the chunk being acknowledged, and the status of the acknowledgment (success or failure).
 */
data class OtaAckChunk(
    val sequenceNumber: Int,
    val success: Boolean,
) : Message(
    type = MessageType.OtaAckChunk
)
