/*
 * Replies to every Ping with a Pong on its output flow and ignores all other messages. This keeps
 * a virtual device's connection check answered.
 */
package vet.inpulse.miroza.core.device.virtual.processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong

class PingerMessageProcessor : MessageProcessor {

    override val output: MutableSharedFlow<Message> = MutableSharedFlow(extraBufferCapacity = 8)

    override fun processMessage(
        message: Message,
        scope: CoroutineScope
    ) {
        if (message == Ping) {
            output.tryEmit(Pong)
        }
    }
}
