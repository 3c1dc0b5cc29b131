/*
 * Builds Ktor bearer tokens from the refresher's current token and returns null when the refresher
 * yields none.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.plugins.auth.providers.BearerTokens

suspend fun DataSyncApiKtor.loadCurrentToken(): BearerTokens? {
    return tokenRefresher.currentTokenOrNull()?.let { newToken ->
        logger.d { "Loaded token: $newToken" }
        BearerTokens(newToken.token, newToken.refreshToken)
    }
}
