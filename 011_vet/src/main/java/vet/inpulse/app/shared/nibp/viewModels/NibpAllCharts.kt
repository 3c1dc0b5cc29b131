/*
 * Defines the NIBP chart state contract: flows expose measurements keyed by result id, the current
 * chart mode and blood-pressure results, while commands add, delete or favorite measurements and
 * switch between online, history and review charts.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

interface NibpAllCharts {
  /**
   * Keyed by each measurement's result id, the same id that the delete, favorite and review
   * commands take.
   */
  val nibpMeasurements: StateFlow<Map<Uuid, NibpMeasurementChartData>>
  val currentNibpChartMode: StateFlow<NibpChartMode?>
  val maxHistoryDuration: Duration
  val maxHistorySize: Int
  val fullDataCache: InMemoryNibpHistoryCache?
  val systolicResult: StateFlow<BloodPressureResult?>
  val meanResult: StateFlow<BloodPressureResult?>
  val diastolicResult: StateFlow<BloodPressureResult?>

  fun addNibpMeasurement(nibp: NibpCalculatorOutput.Success)
  fun setFavoriteNibpResult(id: Uuid?)
  fun setFavoriteNibpResultLocal(id: Uuid?)
  fun deleteNibpMeasurement(id: Uuid)
  fun changeCurrentChartToReview(id: Uuid)
  fun changeCurrentChartToHistory()
  fun changeCurrentChartToOnline()
  suspend fun updateNibpMeasurements(nibpResults: List<NibpResultElement>)
  fun dispose()

  companion object {
    // The thumbnail keeps one sample in 60, which is coarser than the full graph's one in 10;
    // review loading uses the full-graph factor.
    const val DOWN_SAMPLING_FACTOR_TO_THUMBNAIL = 60
    const val DOWN_SAMPLING_FACTOR_TO_FULL_GRAPH = 10
  }
}
