/*
 * Wraps a single NibpEvent as a message of type NibpEvent.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.NibpEvent

data class NibpEventMessage(val event: NibpEvent) : Message(type = MessageType.NibpEvent)
