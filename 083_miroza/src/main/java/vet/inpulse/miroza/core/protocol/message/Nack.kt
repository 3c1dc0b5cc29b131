/*
 * Nack message carrying only the type of the message it answers.
 */
package vet.inpulse.miroza.core.protocol.message

data class Nack(val nackedMessage: MessageType) : Message(type = MessageType.Nack)
