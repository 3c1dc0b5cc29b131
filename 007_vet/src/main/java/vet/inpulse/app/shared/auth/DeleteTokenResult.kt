/*
 * Invoking it discards the given state and always returns Authentication.Anonymous.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class DeleteTokenResult(){
    suspend operator fun invoke(value: Authentication): Authentication{
        return Authentication.Anonymous
    }
}
