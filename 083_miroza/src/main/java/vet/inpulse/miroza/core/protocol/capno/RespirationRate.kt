package vet.inpulse.miroza.core.protocol.capno

/** Respiration rate */
data class RespirationRate(val rate: Float) : DataParameter()
