/*
 * Four system zero states that O2StatusError maps from two-bit values 0 to 3 in declaration order.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class O2SystemZeroStatus {
    NoO2SystemZeroInProgress,
    O2SystemZeroInProgress,
    O2SystemZeroRequired,
    O2SystemZeroError
}
