/*
 * Four source-current states that carry no byte value, only a name and an ordinal.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class SourceCurrent {
    Normal,
    WaitingForStabilization,
    CurrentDrift,
    CurrentLimitError,
}
