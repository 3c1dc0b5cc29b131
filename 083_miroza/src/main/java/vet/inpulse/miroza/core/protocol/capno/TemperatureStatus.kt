/*
 * Four temperature states without byte values, so only a name and an ordinal distinguish them.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class TemperatureStatus {
    StableAtOperationTemperature,
    BelowOperationTemperature,
    AboveOperationTemperature,
    TemperatureUnstable,
}
