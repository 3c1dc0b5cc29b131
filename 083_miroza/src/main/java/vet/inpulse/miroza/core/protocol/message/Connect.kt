package vet.inpulse.miroza.core.protocol.message

/**
 * Payload-free command, a single shared instance under the Connect type.
 */
data object Connect : Message(MessageType.Connect)
