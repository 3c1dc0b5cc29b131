/*
 * Implements Ktor's client Logger so each log message goes to the api's debug logger.
 */
package vet.inpulse.chat.api.impl

import io.ktor.client.plugins.logging.Logger

internal class KtorChatLogger(
    private val api: StreamChatApiKtor
) : Logger {
    override fun log(message: String) {
        api.logger.d { message }
    }
}
