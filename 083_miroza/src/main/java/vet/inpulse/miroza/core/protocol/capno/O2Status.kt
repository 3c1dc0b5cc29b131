package vet.inpulse.miroza.core.protocol.capno

/**
 * Wraps the raw O2 status bitfield; the private constructor keeps callers from building one
 * directly.
 */
data class O2Status private constructor(
    val status: O2StatusError
) : DataParameter()
