/*
 * Holds one blood pressure measurement for a report: its time, three float sample series and the
 * computed pressure indexes.
 */
package vet.inpulse.core.models.report.nibp

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.BloodPressureIndexes

/**
 * The generated serializer needs BloodPressureIndexes to be serializable as well.
 */
@Serializable
data class NibpReportFullMeasurement(
    val measurementTime: Long,
    val deflation: List<Float>,
    val oscillometry: List<Float>,
    val envelope: List<Float>,
    val bloodPressureIndexes: BloodPressureIndexes
)
