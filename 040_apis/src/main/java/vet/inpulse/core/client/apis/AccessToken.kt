/*
 * Holds an access token string and an optional refresh token, which defaults to null.
 */
package vet.inpulse.core.client.apis

data class AccessToken(val token: String, val refreshToken: String? = null)
