/*
 * Payload-free message whose single shared instance carries MessageType.Pong.
 */
package vet.inpulse.miroza.core.protocol.message

data object Pong : Message(
    type = MessageType.Pong
)
