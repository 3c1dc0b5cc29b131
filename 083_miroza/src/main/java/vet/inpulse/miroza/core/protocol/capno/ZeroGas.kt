/*
 * Two zero-gas choices, N2 and Ambient, each holding a byte equal to its ordinal.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class ZeroGas(val byte: Byte) {
    N2(0x00),
    Ambient(0x01),
}
