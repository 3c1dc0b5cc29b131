package vet.inpulse.miroza.core.protocol.capno

// Resets the no-breaths-detected state.
data object ResetNoBreathsDetected : RespironicsPacket()
