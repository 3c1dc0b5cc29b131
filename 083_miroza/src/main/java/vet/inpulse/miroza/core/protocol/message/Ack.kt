/*
 * Message tagged Ack that carries the type of the message being acknowledged.
 */
package vet.inpulse.miroza.core.protocol.message

data class Ack(
    val ackedMessage: MessageType
) : Message(MessageType.Ack)
