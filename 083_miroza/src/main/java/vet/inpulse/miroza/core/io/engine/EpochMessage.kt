package vet.inpulse.miroza.core.io.engine

import vet.inpulse.miroza.core.protocol.message.Message

/**
 * The constructor is private, so instances cannot be built directly and data class copy is
 * flagged.
 */
@Suppress("DataClassPrivateConstructor")
data class EpochMessage private constructor(
    val message: Message,
    val epoch: Epoch,
)
