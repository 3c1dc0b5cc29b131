/*
 * Four zero-status states with no attached byte; each is identified only by its name and ordinal.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class ZeroStatus {
    ZeroStarted,
    NotReady,
    AlreadyStarted,
    BreathsDetected,
}
