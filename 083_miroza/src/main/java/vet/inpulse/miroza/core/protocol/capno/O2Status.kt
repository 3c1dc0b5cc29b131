package vet.inpulse.miroza.core.protocol.capno

/**
 * Wraps the raw O2 status bitfield.
 */
data class O2Status(
    val status: O2StatusError
) : DataParameter()
