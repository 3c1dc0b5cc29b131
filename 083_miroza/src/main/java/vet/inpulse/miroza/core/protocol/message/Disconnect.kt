package vet.inpulse.miroza.core.protocol.message

/**
 * Payload-free command, a single shared instance under the Disconnect type.
 */
data object Disconnect : Message(MessageType.Disconnect)
