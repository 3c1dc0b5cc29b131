package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.WifiStatusMessage

/**
 * A suspending predicate that accepts a message only when it is a Wifi status message; every other
 * type yields false.
 */
class WifiStatusFilter : suspend (Message) -> Boolean {
    override suspend fun invoke(message: Message): Boolean {
        return message is WifiStatusMessage
    }
}
