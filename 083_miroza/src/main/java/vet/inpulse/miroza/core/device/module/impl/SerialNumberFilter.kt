package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.SerialNumber

internal class SerialNumberFilter {
    /**
     * Passes only SerialNumber messages; every other message type is rejected.
     */
    operator fun invoke(message: Message) = message is SerialNumber
}
