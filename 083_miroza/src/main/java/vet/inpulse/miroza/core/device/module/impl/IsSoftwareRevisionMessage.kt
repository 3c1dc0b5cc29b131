/*
 * Reports whether a message is capnography data that carries a SoftwareRevision entry.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.SoftwareRevision
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

internal fun isSoftwareRevisionMessage(
    message: Message,
): Boolean {
    // Other message types, null data and empty data all give false, and no exception is thrown.
    return (message as? CapnoData)?.data?.any { it is SoftwareRevision } ?: false
}
