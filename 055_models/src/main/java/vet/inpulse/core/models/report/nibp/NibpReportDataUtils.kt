/*
 * Turns a successful calculator output into report form by copying its time, deflation,
 * oscillometry, envelope and indexes.
 */
package vet.inpulse.core.models.report.nibp

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

fun NibpCalculatorOutput.Success.toReportData() = NibpReportFullMeasurement(
    measurementTime = measurementTime,
    deflation = deflation,
    oscillometry = oscillometry,
    envelope = envelope,
    bloodPressureIndexes = bloodPressureIndexes,
)
