/*
 * Maps any current authentication state to Anonymous, and the argument to invoke is ignored.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class CompleteSignOutMobileResult(){
    suspend operator fun invoke(value: Authentication): Authentication{
        return Authentication.Anonymous
    }
}
