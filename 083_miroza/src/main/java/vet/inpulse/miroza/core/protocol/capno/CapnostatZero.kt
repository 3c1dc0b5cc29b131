/*
 * Packet wrapping a single ZeroStatus value as a RespironicsPacket subtype.
 */
package vet.inpulse.miroza.core.protocol.capno

data class CapnostatZero(val status: ZeroStatus) : RespironicsPacket()
