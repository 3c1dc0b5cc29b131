/*
 * Yields the Authentication.Valid captured at construction, ignoring the state passed to invoke.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class CompleteSignInMobileResult(private val authentication: Authentication.Valid){
    suspend operator fun invoke(value: Authentication): Authentication{
        return authentication
    }
}
