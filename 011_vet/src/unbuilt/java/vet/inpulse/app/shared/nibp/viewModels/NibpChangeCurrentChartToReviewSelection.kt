package vet.inpulse.app.shared.nibp.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.toOscillometryChart
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.utils.toSummary

/**
 * Loads the full NIBP waveform for the measurement selected for review.
 *
 *  - First tries the in-memory data, then the DB.
 *  - If still not found, emits [NibpMeasurementChartData.NoData] with the measurement's summary.
 */
internal suspend fun NibpAllChartsImpl.changeCurrentChartToReviewSelection(
  measurement: NibpMeasurementChartData
) {
  // Memory is tried first; the DB is queried only when the in-memory lookup returns null.
  val loaded =
    changeCurrentChartToReviewFromMemoryOrNull(measurement) ?: changeCurrentChartToReviewFromDbOrNull(measurement)

  selectedNibpMeasurement.update {
    if (loaded != null) {
      NibpMeasurementChartData.Loaded(
        resultId = loaded.id!!,
        summary = loaded.toSummary(),
        isFavorite = measurement.isFavorite,
        waveData = loaded.toOscillometryChart(NibpAllCharts.DOWN_SAMPLING_FACTOR_TO_FULL_GRAPH)
      )
    } else {
      // Keeps the existing summary so review still shows values when no waveform was found.
      NibpMeasurementChartData.NoData(
        resultId = measurement.resultId,
        summary = measurement.summary,
        isFavorite = measurement.isFavorite
      )
    }
  }
}
