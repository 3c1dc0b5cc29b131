/*
 * Predicate that accepts only MyMac messages when waiting for the MAC reply.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MyMac

internal suspend fun isMacMessage(message: Message): Boolean =
    message is MyMac
