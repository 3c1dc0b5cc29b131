package vet.inpulse.miroza.core.protocol.capno

/**
 * Wraps the raw hardware status bitfield.
 */
data class HardwareStatus(val status: HardwareStatusFlags) : DataParameter()
