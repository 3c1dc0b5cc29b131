/*
 * Sends the given connect message and reads the legacy protocol version from the Connected reply.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Message

internal suspend fun Interactor.requestProtocolVersion(connectMsg: Message): Int? {
    // The matcher admits only Connected messages, which the cast below expects; a failed wait
    // gives null.
    return sendAndWaitForResponse(
        connectMsg,
        ::isConnectedMessage,
        2,
        1_000
    )
        .map { it.message as Connected }.getOrNull()?.legacyProtocolVersion
}
