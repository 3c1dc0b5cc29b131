package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PersistenceKeys

internal class PersistenceKeysFilter {
    /**
     * Passes only PersistenceKeys messages; every other message type is rejected.
     */
    operator fun invoke(message: Message) = message is PersistenceKeys
}
