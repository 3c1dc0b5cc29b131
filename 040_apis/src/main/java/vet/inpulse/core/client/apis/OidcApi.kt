/*
 * Declares the client's OpenID Connect operations as suspend functions that report failure through
 * Result instead of throwing.
 */
package vet.inpulse.core.client.apis

import vet.inpulse.core.client.apis.impl.AuthcodeParamsResult
import vet.inpulse.core.models.cloud.auth.JwkSet
import vet.inpulse.core.models.cloud.auth.OidcToken
import vet.inpulse.shared.models.Locale

interface OidcApi {
    suspend fun runDesktopFlow(locale: Locale = Locale.default): Result<OidcToken>
    suspend fun runMobileFlow(locale: Locale = Locale.default, redirectUri: String): Result<AuthcodeParamsResult>
    /**
     * Second half of the mobile path: takes the AuthcodeParamsResult that runMobileFlow returned,
     * plus the response URL, and yields the token.
     */
    suspend fun exchangeCodeForToken(authcodeParamsResult: AuthcodeParamsResult, responseUrl: String): Result<OidcToken>
    suspend fun signOutDesktop(idToken: String, locale: Locale = Locale.default): Result<Unit>
    suspend fun signOutMobile(idToken: String, redirectUri: String): Result<Unit>
    suspend fun refreshToken(refreshToken: String): Result<OidcToken>
    suspend fun runDirectGrantFlow(user: String, password: String): Result<OidcToken>

    suspend fun jwks(): Result<JwkSet>
}
