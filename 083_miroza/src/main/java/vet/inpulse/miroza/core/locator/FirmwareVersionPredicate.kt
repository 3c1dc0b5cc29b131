/*
 * Matches a response message that is a FirmwareVersion reply; any other message gives false.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.protocol.message.FirmwareVersion
import vet.inpulse.miroza.core.protocol.message.Message

internal class FirmwareVersionPredicate : suspend (Message) -> Boolean {
  override suspend fun invoke(message: Message): Boolean = message is FirmwareVersion
}
