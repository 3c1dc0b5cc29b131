package vet.inpulse.app.shared.auth

import kotlinx.serialization.Serializable

/** UI state of the SignIn feature. */
@Serializable
sealed interface SignInState : java.io.Serializable {

    /** User can authenticate to the app */
    @Serializable
    data object Authenticate : SignInState

    /** User is doing the authentication flow */
    @Serializable
    data object Authenticating : SignInState

    /** User can select an active access after it has logged in */
    @Serializable
    data class SelectAccess(
        val accessOptions: List<AccessOption>
    ) : SignInState
}
