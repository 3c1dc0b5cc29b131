package vet.inpulse.core.client.apis.impl

import kotlinx.coroutines.channels.Channel

// Forwards the received authorization code parameters to the waiting desktop flow.
internal class RunDesktopFlowAuthCodeHandler(private val authCode: Channel<AuthcodeParams>) :
    suspend (AuthcodeParams) -> Unit {
    /**
     * Suspends until a receiver takes the value, unless the channel has buffer room.
     */
    override suspend fun invoke(authcodeParams: AuthcodeParams) {
        authCode.send(authcodeParams)
    }
}
