/*
 * Predicate that accepts only Connected messages when waiting for the protocol-version reply.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Message

internal suspend fun isConnectedMessage(message: Message): Boolean =
    message is Connected
