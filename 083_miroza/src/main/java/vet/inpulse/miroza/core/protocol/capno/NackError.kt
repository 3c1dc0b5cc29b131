package vet.inpulse.miroza.core.protocol.capno

// Error response to a command the device could not process.
data class NackError(val error: RespironicsError) : RespironicsPacket()
