/*
 * Contract for chat tokens: newToken suspends to produce one, while loadToken returns one at once,
 * or null.
 */
package vet.inpulse.chat.api.token

interface ChatTokenProvider {
    suspend fun newToken(): String

    fun loadToken(): String?
}
