/*
 * Message tagged CapnoData that carries a list of packets, which may be empty.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.protocol.capno.RespironicsPacket

data class CapnoData(
    val data: List<RespironicsPacket>
) : Message(MessageType.CapnoData)
