/*
 * Asks the token refresher for a new token and wraps it as Ktor bearer tokens.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

internal suspend fun IncloudApiKtor.refreshBearerTokens(params: RefreshTokensParams): BearerTokens? {
    // The log line is written only after a refresh yields a token; a null result is returned
    // unchanged.
    return tokenRefresher.refreshTokenOrNull()?.let {
        logger.d { "Refreshing token" }
        BearerTokens(it.token, it.refreshToken)
    }
}
