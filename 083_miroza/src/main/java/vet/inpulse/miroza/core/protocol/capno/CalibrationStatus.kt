/*
 * The four zeroing states decoded from bits 2–3 of CO2StatusError byte 2.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class CalibrationStatus {
    NoZeroInProgress,
    ZeroInProgress,
    ZeroRequired,
    ZeroRequiredZeroError
}
