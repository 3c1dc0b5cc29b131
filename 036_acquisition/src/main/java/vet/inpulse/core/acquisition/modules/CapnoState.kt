/*
 * Groups CO2 sensor status flags: zeroing, warming up and a nullable breaths-detected flag.
 */
package vet.inpulse.core.acquisition.modules

data class CapnoState(
    val isZeroing: Boolean,
    val isWarmingUp: Boolean,
    val breathsDetected: Boolean?,
)
