/*
 * Contract for sign-in, sign-out, token refresh and access-option choice, with current state
 * exposed as StateFlows. Mobile flows split into start and complete calls, sign-in finishing from
 * a response URL; desktop uses single calls.
 */
package vet.inpulse.app.shared.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.core.models.cloud.auth.Authentication

interface AuthenticationManager {
    val currentAuthentication: StateFlow<Authentication?>
    val currentUserId: StateFlow<String?>
    val currentAccessOption: StateFlow<AccessOption?>
    val onAccessOptionChanged: Flow<AccessOption?>

    suspend fun signInDesktop(): Result<Authentication>
    suspend fun startSignInMobile(): Result<Unit>
    suspend fun completeSignInMobile(responseUrl: String): Result<Authentication>
    suspend fun signOutDesktop(): Result<Unit>
    suspend fun startSignOutMobile(): Result<Unit>
    suspend fun completeSignOutMobile(): Result<Unit>
    suspend fun refreshToken(): Result<Authentication>

    suspend fun deleteToken()
    /**
     * Nullable, matching the nullable current access option.
     */
    suspend fun changeAccessOption(accessOption: AccessOption?)
}
