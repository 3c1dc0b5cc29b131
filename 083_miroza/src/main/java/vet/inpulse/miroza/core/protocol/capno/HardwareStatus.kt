package vet.inpulse.miroza.core.protocol.capno

/**
 * Wraps the raw hardware status bitfield; the private constructor keeps callers from building one
 * directly.
 */
data class HardwareStatus private constructor(val status: HardwareStatusFlags) : DataParameter()
