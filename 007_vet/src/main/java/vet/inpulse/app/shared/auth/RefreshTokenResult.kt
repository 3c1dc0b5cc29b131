/*
 * Replaces the given state with the one supplied at construction, which may be anonymous.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class RefreshTokenResult(private val newAuth: Authentication){
    suspend operator fun invoke(value: Authentication): Authentication{
        return newAuth
    }

}
