package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.capno.StopContinuousMode
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

/**
 * True when this message is [CapnoData] carrying a [StopContinuousMode] packet.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun Message.containsStopContinuousMode() =
    this is CapnoData && data?.any { it is StopContinuousMode } ?: false
