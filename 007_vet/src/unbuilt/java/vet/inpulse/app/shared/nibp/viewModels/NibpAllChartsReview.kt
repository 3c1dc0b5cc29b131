/*
 * Opens the review chart for one measurement. The full calculator output is taken from memory when
 * present, otherwise it is loaded from the repository, and it becomes a Loaded chart with
 * oscillometry data. If neither source has it, a NoData entry keeps the measurement's id, summary
 * and favorite flag.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.toOscillometryChart
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.utils.toSummary

internal suspend fun NibpAllChartsImpl.openReviewChart(
    measurement: NibpMeasurementChartData,
) {
    // The database is queried only when the in-memory lookup returns null.
    val nibpCalculatorOutput = openReviewChartFromMemoryOrNull(measurement)
        ?: openReviewChartFromDbOrNull(measurement)

    val newMeasurement = if (nibpCalculatorOutput != null) {
        // The favorite flag comes from the input measurement, not from the calculator output.
        NibpMeasurementChartData.Loaded(
            nibpCalculatorOutput.id!!,
            nibpCalculatorOutput.toSummary(),
            measurement.isFavorite,
            nibpCalculatorOutput.toOscillometryChart(10),
        )
    } else {
        NibpMeasurementChartData.NoData(
            measurementId = measurement.resultId,
            summary = measurement.summary,
            isFavorite = measurement.isFavorite,
        )
    }

    // Setting the Review mode is what shows the chart, in both the loaded case and the no-data
    // case.
    currentNibpChartMode.update { NibpChartMode.Review(newMeasurement) }
}

/**
 * Looks up the stored measurement by record id and measurement time. Any failure in the returned
 * Result becomes null, which leads the caller to NoData.
 */
private suspend fun NibpAllChartsImpl.openReviewChartFromDbOrNull(measurement: NibpMeasurementChartData): NibpCalculatorOutput.Success? {
    return repo.loadNibpMeasurementOrNull(
        recordId,
        measurement.measurementTime,
        nibpCalculator,
    ).getOrNull()
}
