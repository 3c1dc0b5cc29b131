/*
 * Asks the refresher for a new token and wraps it as Ktor bearer tokens, or returns null; params
 * only feed the debug log.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

suspend fun DataSyncApiKtor.refreshTokens(params: RefreshTokensParams): BearerTokens? {
    return tokenRefresher.refreshTokenOrNull()?.let { newToken ->
        logger.d { "Refreshing token: \nOld: ${params.oldTokens} \nNew: $newToken" }
        BearerTokens(newToken.token, newToken.refreshToken)
    }
}
