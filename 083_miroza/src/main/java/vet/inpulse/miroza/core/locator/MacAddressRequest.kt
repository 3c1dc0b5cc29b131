/*
 * Asks the device for its MAC address by sending GetMac and waiting for a MyMac reply.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.message.GetMac
import vet.inpulse.miroza.core.protocol.message.MyMac

internal suspend fun Interactor.requestMacAddress(): RemoteAddress? {
    // If the wait fails, getOrNull turns it into null rather than an exception.
    return sendAndWaitForResponse(GetMac, ::isMacMessage, 2, 1_000)
        .map { it.message as MyMac }.getOrNull()?.macAddress
}
