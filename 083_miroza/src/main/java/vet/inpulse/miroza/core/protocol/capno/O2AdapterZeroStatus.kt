/*
 * Four zero states that O2StatusError decodes from two bits, values 0 to 3 in declaration order.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class O2AdapterZeroStatus {
    NoO2ZeroInProgress,
    O2ZeroInProgress,
    O2ZeroRequired,
    O2ZeroError
}
