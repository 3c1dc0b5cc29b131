/*
 * Signing out on desktop always yields Authentication.Anonymous, whatever state invoke receives.
 */
package vet.inpulse.app.shared.auth

import vet.inpulse.core.models.cloud.auth.Authentication

private class SignOutDesktopResult(){
    suspend operator fun invoke(value: Authentication): Authentication{
        return Authentication.Anonymous
    }
}
