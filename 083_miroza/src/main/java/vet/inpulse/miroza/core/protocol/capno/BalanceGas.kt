/*
 * Three balance gas options, each mapped to a fixed byte from 0 to 2.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class BalanceGas(val byte: Byte) {
    Ambient(0),
    N2O(1),
    Helium(2)
}
