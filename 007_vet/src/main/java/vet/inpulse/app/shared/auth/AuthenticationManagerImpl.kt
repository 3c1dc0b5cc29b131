/*
 * Keeps the signed-in OIDC session in a DataStore and exposes it, along with the derived user id
 * and the chosen access option, as eagerly started StateFlows. Sign-in, sign-out and refresh go
 * through OidcApi and then write the result to the DataStore, and the flows update from that
 * write. Desktop sign-in runs in one call. Mobile sign-in is split: startSignInMobile must run
 * before completeSignInMobile, because the completion reads the auth-code params the start saved.
 * Most operations report failures through Result instead of throwing.
 */
package vet.inpulse.app.shared.auth

import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.UserSelectedAccessFromPreferences
import vet.inpulse.core.client.apis.AccessToken
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import vet.inpulse.core.client.apis.impl.AuthcodeParamsResult
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.Authentication.Anonymous
import vet.inpulse.core.models.cloud.auth.Authentication.Valid
import vet.inpulse.core.models.cloud.auth.toAuthentication
import vet.inpulse.shared.log.LoggerInterface

class AuthenticationManagerImpl(
    private val oidcApi: OidcApi,
    private val dataStore: DataStore<Authentication>,
    private val packageName: String
) : AuthenticationManager, AccessTokenRefresher, KoinComponent {
    private val preferences: AppPreferences by inject()
    /**
     * Held only in memory. Calling completeSignInMobile without a prior start on this instance
     * fails inside runCatching with a NullPointerException.
     */
    private var currentAuthCodeParamsResult: AuthcodeParamsResult? = null
    private val scope = CoroutineScope(SupervisorJob())
    private val logger: LoggerInterface = appLogModule.getLogger("AuthenticationManager")

    /**
     * Starts as Anonymous until the DataStore emits its first stored value, so early readers see
     * Anonymous even when a session is saved.
     */
    override val currentAuthentication: StateFlow<Authentication> =
        dataStore.data.stateIn(scope, SharingStarted.Eagerly, Anonymous)

    override val currentUserId: StateFlow<String?> =
        currentAuthentication
            .map { (it as? Valid)?.id }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Recomputed whenever the stored authentication or the saved preference changes. It is null
     * when signed out or when nothing is selected.
     */
    override val currentAccessOption: StateFlow<AccessOption?> =
        combine(currentAuthentication, preferences.userSelectedAccess) { auth, userSelectedAccess ->
            val validAuth = auth as? Valid ?: return@combine null
            getAccessOption(validAuth, userSelectedAccess)
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * With a replay of 1, late collectors get the latest option. DROP_OLDEST means emitting never
     * suspends; it replaces the buffered value instead.
     */
    override val onAccessOptionChanged = MutableSharedFlow<AccessOption>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Reads the cached StateFlow value without suspending, so it can return null before the
     * DataStore has loaded.
     */
    override fun currentTokenOrNull(): AccessToken? {
        val auth = currentAuthentication.value as? Valid ?: return null
        return AccessToken(auth.accessToken, auth.refreshToken)
    }

    override suspend fun refreshTokenOrNull(): AccessToken? {
        // Returns null when the refresh fails or when an unauthorized response reset the session
        // to Anonymous.
        val auth = refreshToken().getOrNull() as? Valid ?: return null
        return AccessToken(auth.accessToken, auth.refreshToken)
    }

    override suspend fun signInDesktop(): Result<Authentication> = runCatching {
        val auth = oidcApi.runDesktopFlow().getOrThrow().toAuthentication()
        dataStore.updateData { auth }
        auth
    }

    override suspend fun startSignInMobile(): Result<Unit> = runCatching {
        // Uses the "/callback" path, whereas startSignOutMobile uses "/logout" under the same
        // package name.
        val redirectUri = "inpulseapp://$packageName/callback"
        currentAuthCodeParamsResult = oidcApi.runMobileFlow(redirectUri = redirectUri).getOrThrow()
    }

    override suspend fun completeSignInMobile(responseUrl: String): Result<Authentication> = runCatching {
        val currentParams = currentAuthCodeParamsResult!!
        val tokenStates = oidcApi.exchangeCodeForToken(currentParams, responseUrl).getOrThrow()
        val auth = tokenStates.toAuthentication()
        dataStore.updateData { auth }
        auth
    }

    override suspend fun signOutDesktop(): Result<Unit> {
        // firstOrNull gives null only if the data flow completes empty, and that case is treated
        // as nothing to sign out.
        val auth = dataStore.data.firstOrNull() ?: return Result.success(Unit)
        return runCatching {
            when (auth) {
                Anonymous -> { /* Do nothing */ }
                is Valid -> {
                    // The remote sign-out must succeed first. If it throws, the stored session and
                    // the access option stay unchanged.
                    oidcApi.signOutDesktop(auth.idToken).getOrThrow()
                    dataStore.updateData { Anonymous }
                    changeAccessOption(null)
                }
            }
        }
    }

    override suspend fun startSignOutMobile(): Result<Unit> {
        val auth = dataStore.data.firstOrNull() ?: return Result.success(Unit)
        return runCatching {
            when (auth) {
                Anonymous -> { /* Do nothing */ }
                is Valid -> {
                    val redirectUri = "inpulseapp://$packageName/logout"
                    // Local state is not cleared here; completeSignOutMobile does that as a
                    // separate step.
                    oidcApi.signOutMobile(auth.idToken, redirectUri).getOrThrow()
                }
            }
        }
    }

    /**
     * Clears the session and the saved access option locally, without contacting OidcApi.
     */
    override suspend fun completeSignOutMobile(): Result<Unit> = runCatching {
        dataStore.updateData { Anonymous }
        changeAccessOption(null)
    }

    override suspend fun refreshToken(): Result<Authentication> {
        val auth = dataStore.data.firstOrNull() ?: return Result.failure(IllegalStateException("Not authenticated"))
        return runCatching {
            when (auth) {
                Anonymous -> throw IllegalStateException("Not authenticated")
                is Valid -> {
                    val newTokenResult = oidcApi.refreshToken(auth.refreshToken)
                    // Example: a network error is not OidcNotAuthorizedException, so newAuth is
                    // the current auth, which is rewritten and returned as success. An
                    // unauthorized error writes Anonymous and also returns success, with Anonymous
                    // as the value.
                    val newAuth = if (newTokenResult.isFailure) {
                        val error = newTokenResult.exceptionOrNull()
                        logger.d { "Failed to refresh token, keeping current authentication. Error: $error" }

                        // Only an unauthorized response drops the stored session
                        when (error) {
                            is OidcNotAuthorizedException -> {
                                deleteToken()
                                Anonymous
                            }

                            else -> auth
                        }
                    } else {
                        newTokenResult.getOrThrow().toAuthentication()
                    }
                    // Writes even when newAuth is the unchanged current session or the Anonymous
                    // value deleteToken already stored.
                    dataStore.updateData { newAuth }
                    newAuth
                }
            }
        }
    }

    /**
     * Resets only the session. Unlike the sign-out paths, it leaves the access-option preference
     * in place.
     */
    override suspend fun deleteToken() {
        dataStore.updateData { Anonymous }
    }

    override suspend fun changeAccessOption(accessOption: AccessOption?) {
        // A null option maps to null, which clears the stored selection.
        val userSelectedAccess = accessOption?.toUserSelectedAccessFromPreferences()
        preferences.setUserSelectedAccess(userSelectedAccess)
    }

    private fun getAccessOption(
        validAuth: Valid,
        accessFromPreferences: UserSelectedAccessFromPreferences?
    ): AccessOption? {
        // An organization selection resolves only if its id is still among the session's
        // organizations, and gives null otherwise. A telemedicine selection takes the first center
        // in the list.
        return when (accessFromPreferences) {
            is UserSelectedAccessFromPreferences.Organization -> {
                validAuth.organizations
                    .firstOrNull { it.id == accessFromPreferences.organizationId }
                    ?.toAccessOption()
            }
            UserSelectedAccessFromPreferences.TelemedicineCenter -> {
                validAuth.telemedicineCenters.firstOrNull()?.toAccessOption()
            }
            null -> null
        }
    }
}
