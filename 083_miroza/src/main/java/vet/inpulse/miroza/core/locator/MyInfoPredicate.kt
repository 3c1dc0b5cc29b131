/*
 * Matches a response message that is a MyInfo reply; any other message gives false.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MyInfo

internal class MyInfoPredicate : suspend (Message) -> Boolean {
    override suspend fun invoke(message: Message): Boolean = message is MyInfo
}
