package vet.inpulse.app.shared.nibp.viewModels

import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

/**
 * Loads the full waveform from the DB for one selected measurement; a failed load yields null.
 */
internal suspend fun NibpAllChartsImpl.changeCurrentChartToReviewFromDbOrNull(
  measurement: NibpMeasurementChartData
): NibpCalculatorOutput.Success? =
  repo.loadNibpMeasurementOrNull(recordId, measurement.measurementTime, nibpCalculator).getOrNull()
