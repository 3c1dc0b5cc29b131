/*
 * Returns the valid authentication captured at construction, whatever state is passed to invoke.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class SignInDesktopResult(private val authentication: Authentication.Valid){
    suspend operator fun invoke(value: Authentication): Authentication{
        return authentication
    }
}
