package vet.inpulse.core.client.apis.impl

import kotlinx.coroutines.channels.Channel

// Signals the waiting desktop sign-out flow that the logout callback was received.
internal class SignOutDesktopLogoutHandler(private val logout: Channel<Unit>) : suspend () -> Unit {
    /**
     * Suspends until the waiting flow receives, unless the channel is buffered.
     */
    override suspend fun invoke() {
        logout.send(Unit)
    }
}
