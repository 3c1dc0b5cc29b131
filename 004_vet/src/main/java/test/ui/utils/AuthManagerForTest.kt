/*
 * Implements AuthenticationManager in memory for UI harness programs. currentAuthentication is the
 * single source of truth. currentUserId is derived from it, the sign-in paths store the fixed
 * Valid authentication again, and sign-out and deleteToken switch it to Anonymous while clearing
 * the access option. Access-option changes update the state flow and also emit on a replaying
 * shared flow, so a subscriber that arrives later still receives the last change.
 */
package test.ui.utils

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.OrganizationMetadata
import vet.inpulse.core.models.cloud.auth.TelemedicineCenterMetadata

/**
 * Authentication for the UI harness programs: the user [userId] is signed in from the start, member
 * of [organizations] and of the telemedicine centers given as [roles], with the first organization
 * as access option. No server is asked: signing in (desktop or mobile) and refreshing give back this
 * user, signing out and deleting the token leave nobody signed in.
 */
class AuthManagerForTest(
    coroutineScope: CoroutineScope,
    userId: Uuid,
    organizations: List<OrganizationMetadata>,
    roles: List<TelemedicineCenterMetadata>,
) : AuthenticationManager {

    /**
     * Built once per instance and reused on every sign-in, so each Authentication handed out is
     * this same object.
     */
    private val testAuthentication = Authentication.Valid(
        id = userId.toString(),
        username = "test@$userId",
        name = "Test user",
        organizations = organizations,
        telemedicineCenters = roles,
        idToken = "",
        accessToken = "",
        refreshToken = "",
        expirations = emptyMap(),
    )

    override val currentAuthentication = MutableStateFlow<Authentication?>(testAuthentication)

    /**
     * Eagerly starts the mapping in coroutineScope at construction and seeds it with the test id,
     * so the value is right before the first emission. It turns null when the authentication is
     * Anonymous or null.
     */
    override val currentUserId: StateFlow<String?> = currentAuthentication
        .map { (it as? Authentication.Valid)?.id }
        .stateIn(coroutineScope, SharingStarted.Eagerly, testAuthentication.id)

    override val currentAccessOption = MutableStateFlow<AccessOption?>(
        organizations.firstOrNull()?.let { AccessOption.Organization(it.id, it.name) }
    )

    /**
     * replay = 1 keeps only the latest change. Nothing is emitted at construction, so a new
     * collector sees no value until changeAccessOption is called for the first time.
     */
    private val accessOptionChanges = MutableSharedFlow<AccessOption?>(replay = 1)
    override val onAccessOptionChanged: Flow<AccessOption?> = accessOptionChanges.asSharedFlow()

    override suspend fun signInDesktop(): Result<Authentication> {
        currentAuthentication.value = testAuthentication
        return Result.success(testAuthentication)
    }

    override suspend fun startSignInMobile(): Result<Unit> = Result.success(Unit)

    override suspend fun completeSignInMobile(responseUrl: String): Result<Authentication> = signInDesktop()

    override suspend fun signOutDesktop(): Result<Unit> {
        deleteToken()
        return Result.success(Unit)
    }

    override suspend fun startSignOutMobile(): Result<Unit> = Result.success(Unit)

    override suspend fun completeSignOutMobile(): Result<Unit> = signOutDesktop()

    override suspend fun refreshToken(): Result<Authentication> {
        // The methods here only store Valid or Anonymous, so after sign-out this succeeds with
        // Anonymous. The failure path is reached only if a caller sets the exposed flow to null.
        val auth = currentAuthentication.value
            ?: return Result.failure(IllegalStateException("No user signed in"))
        return Result.success(auth)
    }

    override suspend fun deleteToken() {
        currentAuthentication.value = Authentication.Anonymous
        changeAccessOption(null)
    }

    override suspend fun changeAccessOption(accessOption: AccessOption?) {
        currentAccessOption.value = accessOption
        accessOptionChanges.emit(accessOption)
    }
}
