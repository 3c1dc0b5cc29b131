/*
 * Holds one report result as a serializable value: a timestamp, blood pressure values, left and
 * right trim indexes, two sets of pressure indexes, a deleted flag and optional pulse.
 */
package vet.inpulse.core.models.report.nibp

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.PulsePerMinute

/**
 * Since deleted and pulsePerMinute have defaults, kotlinx.serialization treats them as optional,
 * so input without them decodes to false and null.
 */
@Serializable
data class NibpReportResult(
    val timestamp: Long,
    val bloodPressureValues: BloodPressures,
    val leftTrimIndex: Int,
    val calculatedBloodPressureIndexes: BloodPressureIndexes,
    val bloodPressureIndexes: BloodPressureIndexes,
    val rightTrimIndex: Int,
    val deleted: Boolean = false,
    val pulsePerMinute: PulsePerMinute? = null,
)
