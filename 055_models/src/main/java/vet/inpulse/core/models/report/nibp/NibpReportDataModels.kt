/*
 * Copies a NibpResultElement field for field into a NibpReportResult, carrying timestamp, pressure
 * values, trim and pressure indexes, deleted flag and pulse.
 */
package vet.inpulse.core.models.report.nibp

import vet.inpulse.core.models.model.NibpResultElement

fun NibpResultElement.toNibpReportResult() = NibpReportResult(
    timestamp = timestamp,
    bloodPressureValues = bloodPressureValues,
    leftTrimIndex = leftTrimIndex,
    calculatedBloodPressureIndexes = calculatedBloodPressureIndexes,
    bloodPressureIndexes = bloodPressureIndexes,
    rightTrimIndex = rightTrimIndex,
    deleted = deleted,
    pulsePerMinute = pulsePerMinute
)
