package vet.inpulse.miroza.core.protocol.message

/**
 * OtaAbort is a message sent by the device to abort the ongoing OTA process.
 */
data object OtaAbort : Message(
    MessageType.OtaAbort
)
