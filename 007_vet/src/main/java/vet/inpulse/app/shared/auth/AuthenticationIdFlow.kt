/*
 * Adds an extension that turns a stream of authentication states into a stream of user ids, where
 * null stands for the anonymous state.
 */
package vet.inpulse.app.shared.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import vet.inpulse.core.models.cloud.auth.Authentication

fun Flow<Authentication>.authenticationId(): Flow<String?> = AuthenticationIdFlow(this)

private class AuthenticationIdFlow(private val flow: Flow<Authentication>) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect re-collects the upstream flow and maps it lazily.
        flow.map { authentication ->
            when (authentication) {
                is Authentication.Valid -> authentication.id
                Authentication.Anonymous -> null
            }
        }.collect(collector)
    }
}
