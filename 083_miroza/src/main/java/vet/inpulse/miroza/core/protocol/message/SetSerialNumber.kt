/*
 * Wraps a serial number in a SetSerialNumber protocol message and checks it when the message is
 * built.
 */
package vet.inpulse.miroza.core.protocol.message

import okio.utf8Size
import vet.inpulse.miroza.core.device.module.CustomizationModule

public data class SetSerialNumber(
    val serialNumber: String,
) : Message(MessageType.SetSerialNumber) {
    init {
        // A string that fails validateString raises IllegalArgumentException, and the message
        // reports its UTF-8 byte count.
        require(CustomizationModule.validateString(serialNumber)) {
            "Serial number length exceeds max length (64). Length: ${
                serialNumber.utf8Size()
            }"
        }
    }
}
