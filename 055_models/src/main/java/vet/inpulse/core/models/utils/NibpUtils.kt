/*
 * Turns NIBP results into summaries and formats blood pressure readings as text. toResultOrNull
 * reduces a list of readings to a mean and a spread, which printStatistics renders.
 */
package vet.inpulse.core.models.utils

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpMeasurementSummary

/**
 * Validity depends only on bloodPressureIndexes.
 */
fun NibpResultElement.isValid() = bloodPressureIndexes.isValid()

fun NibpResultElement.toSummary() = NibpMeasurementSummary(
    measurementTime = timestamp,
    bloodPressures = bloodPressureValues,
    pulsePerMinute = pulsePerMinute,
)

fun NibpCalculatorOutput.Success.toSummary() = NibpMeasurementSummary(
    measurementTime = measurementTime,
    bloodPressures = bloodPressureValues,
    pulsePerMinute = pulsePerMinute,
)

fun BloodPressures.printAsResult() = "$systolic/$diastolic ($mean)"

fun List<BloodPressure>.toResultOrNull(): BloodPressureResult? {
    val data = map { value -> value.value.toFloat() }
    // An empty list gives no result rather than a NaN mean.
    val avg = data.averageOrNull() ?: return null
    return BloodPressureResult(
        mean = avg,
        variance = data.variationOrNull(),
    )
}

fun BloodPressureResult.printStatistics() = buildString {
    append(mean.roundToInt())
    if (variance != null) {
        append(" ± ", variance.roundToInt())
    }
    append(" mmHg")
}

private fun List<Float>.variationOrNull(): Float? {
    if (size < 2) return null
    // Half the max-min range, rounded up: 110, 120 and 125 give ceil(7.5) = 8, and printStatistics
    // shows the mean 118.33 as 118 ± 8 mmHg.
    return ceil(abs(max() - min()) / 2f)
}

private fun List<Float>.averageOrNull(): Float? {
    if (isEmpty()) return null
    return average().toFloat()
}
