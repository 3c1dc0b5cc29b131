/*
 * Tells whether a message is capnography data that carries an AvailableCapabilities entry.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.AvailableCapabilities
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

internal fun isAvailableCapabilitiesMessage(
    message: Message,
): Boolean {
    // The as? cast yields null for other message types, so the elvis turns that case, and null
    // data, into false.
    return (message as? CapnoData)?.data?.any { it is AvailableCapabilities } ?: false
}
