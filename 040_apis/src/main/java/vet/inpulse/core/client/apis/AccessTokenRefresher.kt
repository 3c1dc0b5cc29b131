/*
 * Lets callers suspend to get a refreshed token or read the current one without waiting; both
 * calls may return null.
 */
package vet.inpulse.core.client.apis

interface AccessTokenRefresher {

    suspend fun refreshTokenOrNull(): AccessToken?

    fun currentTokenOrNull(): AccessToken?
}
