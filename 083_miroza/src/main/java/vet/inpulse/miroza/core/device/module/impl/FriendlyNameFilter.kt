package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.FriendlyName
import vet.inpulse.miroza.core.protocol.message.Message

internal class FriendlyNameFilter {
    /**
     * Passes only FriendlyName messages; every other message type is rejected.
     */
    operator fun invoke(message: Message) = message is FriendlyName
}
