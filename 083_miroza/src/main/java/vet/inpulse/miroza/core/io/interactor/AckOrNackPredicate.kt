/*
 * Builds a predicate that accepts only an Ack or a Nack whose referenced message type equals the
 * given type; any other message yields false.
 */
package vet.inpulse.miroza.core.io.interactor

import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.Nack

internal fun ackOrNackPredicate(type: MessageType): suspend (Message) -> Boolean {

    return { message ->
        when (message) {
            is Ack -> message.ackedMessage == type
            is Nack -> message.nackedMessage == type
            else -> false
        }
    }

}
