/*
 * Carries a RemoteAddress as the payload of a SetMac protocol message.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

public data class SetMac(
    val macAddress: RemoteAddress,
) : Message(MessageType.SetMac)
