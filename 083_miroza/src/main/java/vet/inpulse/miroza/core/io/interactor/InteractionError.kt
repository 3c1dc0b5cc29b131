/*
 * Signals a failed message transmission.
 */
package vet.inpulse.miroza.core.io.interactor

import vet.inpulse.miroza.core.protocol.message.Message

/**
 * Only the message type goes into the error text; the original failure is kept as the cause.
 */
class InteractionError(message: Message, cause: Throwable): Exception(
    "Error while transmitting message of type ${message.type}", cause)
