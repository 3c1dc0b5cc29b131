/*
 * Serves one fixed token: both methods return the constructor value unchanged, so loadToken never
 * yields null.
 */
package vet.inpulse.chat.api.token

class ConstantChatTokenProvider(private val token: String) : ChatTokenProvider {
    override suspend fun newToken(): String {
        return token
    }

    override fun loadToken(): String {
        return token
    }
}
