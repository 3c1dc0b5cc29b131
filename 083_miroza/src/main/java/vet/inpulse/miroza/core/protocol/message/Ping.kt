package vet.inpulse.miroza.core.protocol.message

/**
 * Payload-free command, a single shared instance under the Ping type.
 */
data object Ping : Message(MessageType.Ping)
