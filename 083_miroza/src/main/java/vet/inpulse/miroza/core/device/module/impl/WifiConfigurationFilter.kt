/*
 * A suspending predicate that accepts a message only when it is a Wifi configuration message;
 * every other type yields false.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.WifiConfigurationMessage

class WifiConfigurationFilter : suspend (Message) -> Boolean {
    override suspend fun invoke(message: Message): Boolean {
        return message is WifiConfigurationMessage
    }
}
