/*
 * Checks whether a message is capnography data that holds a CapnostatZero entry.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.CapnostatZero
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

internal fun isCapnostatZeroMessage(
    message: Message,
): Boolean {
    // A message that is not CapnoData, or whose data is null, falls through to false.
    return (message as? CapnoData)?.data?.any { it is CapnostatZero } ?: false
}
