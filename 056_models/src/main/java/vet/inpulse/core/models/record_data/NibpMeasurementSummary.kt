/*
 * Pairs the time of one NIBP measurement with its blood pressures and optional pulse rate.
 */
package vet.inpulse.core.models.record_data

data class NibpMeasurementSummary(
    val measurementTime: Long,
    val bloodPressures: BloodPressures,
    val pulsePerMinute: PulsePerMinute?,
)
