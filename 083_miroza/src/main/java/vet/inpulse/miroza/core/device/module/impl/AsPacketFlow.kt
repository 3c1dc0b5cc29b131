package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

import vet.inpulse.miroza.core.protocol.capno.RespironicsPacket
import vet.inpulse.miroza.core.protocol.message.CapnoData

/**
 * Emits each packet of this [CapnoData] in order.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun CapnoData.asPacketFlow(): Flow<RespironicsPacket> = data.asFlow()
