package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PersistenceValue

internal class PersistenceValueFilter {
    /**
     * Also passes a Nack for PersistenceGetValue, so a refused read reaches the same consumer
     * instead of being dropped.
     */
    operator fun invoke(message: Message) =
        message is PersistenceValue
                || message is Nack && message.nackedMessage == MessageType.PersistenceGetValue
}
