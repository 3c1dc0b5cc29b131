package vet.inpulse.miroza.core.io.engine

import vet.inpulse.miroza.core.protocol.message.Message

/**
 * A received message paired with the epoch in which it arrived.
 */
data class EpochMessage(
    val message: Message,
    val epoch: Epoch,
)
