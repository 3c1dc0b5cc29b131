package vet.inpulse.chat.api.impl

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

// Fetches a fresh access token; no refresh token is used, so it is left empty.
internal class TokenRefresher (private val api: StreamChatApiKtor) : suspend (RefreshTokensParams) -> BearerTokens? {
    /**
     * refreshTokens is ignored; a new token always comes from the token provider.
     */
    override suspend fun invoke(refreshTokens: RefreshTokensParams): BearerTokens? {
        val newToken = api.tokenProvider.newToken()
        api.logger.d { "Refreshing token" }
        // Only the access token is set; the refresh token slot is left empty.
        return BearerTokens(newToken, "")
    }
}
