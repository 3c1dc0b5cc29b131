/*
 * Groups the systolic, mean and diastolic pressures into one kotlinx-serializable value.
 */
package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable

@Serializable
data class BloodPressures(
    val systolic: BloodPressure.Systolic,
    val mean: BloodPressure.Mean,
    val diastolic: BloodPressure.Diastolic,
)
