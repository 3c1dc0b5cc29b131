package vet.inpulse.miroza.core.protocol.message

/**
 * OtaCommit is a message sent by the device to acknowledge the end of the OTA process and the successful flashing
 * of all chunks.
 */
data object OtaCommit : Message(
    type = MessageType.OtaCommit
)
