/*
 * MyMac message whose only payload is a device's remote address.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

data class MyMac(
    val macAddress: RemoteAddress
) : Message(type = MessageType.MyMac)
