/*
 * Returns a flow error handler that wraps the caught error and the given message in an
 * InteractionError, logs it and then throws it.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.message.Message

internal fun defaultOnErrorResume(
    originalMessage: Message,
): suspend FlowCollector<Message>.(Throwable) -> Unit = { error ->
    InteractionError(
        message = originalMessage,
        cause = error,
    ).also {
        logger.t { "throwing error $it" }
    }.run { throw this }
}
