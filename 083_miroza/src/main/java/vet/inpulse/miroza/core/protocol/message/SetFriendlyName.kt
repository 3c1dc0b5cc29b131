/*
 * Wraps a friendly name in a SetFriendlyName protocol message and checks it when the message is
 * built.
 */
package vet.inpulse.miroza.core.protocol.message

import okio.utf8Size
import vet.inpulse.miroza.core.device.module.CustomizationModule

public data class SetFriendlyName(
    val friendlyName: String,
) : Message(MessageType.SetFriendlyName) {
    init {
        // Construction throws IllegalArgumentException when validateString returns false, and the
        // error text reports the UTF-8 byte size.
        require(CustomizationModule.validateString(friendlyName)) {
            "Friendly name length exceeds max length (64). Length: ${
                friendlyName.utf8Size()
            }"
        }
    }
}
