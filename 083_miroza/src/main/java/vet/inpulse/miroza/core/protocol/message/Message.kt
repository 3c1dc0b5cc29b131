/*
 * The sealed base for protocol messages; every subclass must supply its MessageType tag.
 */
package vet.inpulse.miroza.core.protocol.message

sealed class Message(val type: MessageType)
