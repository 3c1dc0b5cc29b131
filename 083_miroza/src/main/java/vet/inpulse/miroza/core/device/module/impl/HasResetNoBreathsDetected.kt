/*
 * Tells whether a received message is capnography data that contains a ResetNoBreathsDetected
 * entry.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.ResetNoBreathsDetected
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

internal fun hasResetNoBreathsDetected(
    received: Message,
): Boolean {
    // A message of any other type, null data or an empty data list all give false, and one
    // matching entry anywhere is enough for true.
    return (received as? CapnoData)?.data?.any { it is ResetNoBreathsDetected } ?: false
}
