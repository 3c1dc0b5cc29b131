package vet.inpulse.chat.api.impl

import io.ktor.client.plugins.auth.providers.BearerTokens

// Loads the stored access token, falling back to an empty one when none is stored.
internal class TokenLoader(private val api: StreamChatApiKtor) : suspend () -> BearerTokens? {
    /**
     * Narrows the return type to non-null, so a token object is always produced.
     */
    override suspend fun invoke(): BearerTokens {
        // With no stored token an empty access token is returned rather than null.
        val currentToken = api.tokenProvider.loadToken() ?: ""
        return BearerTokens(currentToken, "")
    }
}
