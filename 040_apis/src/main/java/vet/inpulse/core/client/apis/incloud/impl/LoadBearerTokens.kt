/*
 * Builds Ktor bearer tokens from the token refresher's current token, if there is one.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.plugins.auth.providers.BearerTokens

internal fun IncloudApiKtor.loadBearerTokens(): BearerTokens? {
    // Returns null, without logging, when there is no current token.
    return tokenRefresher.currentTokenOrNull()?.let {
        logger.d { "Loaded token" }
        BearerTokens(it.token, it.refreshToken)
    }
}
