/*
 * Enumerates CO2 status conditions, with None as the first constant and the rest naming sensor
 * faults, modes and required actions.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class PrioritizedCO2StatusError {
    None,
    SensorOverTemp,
    SensorFaulty,
    NoMessage,
    SleepMode,
    ZeroInProgress,
    SensorWarmUp,
    CheckSamplingLine,
    ZeroRequired,
    CO2OutOfRange,
    CheckAirwayAdapter
}
