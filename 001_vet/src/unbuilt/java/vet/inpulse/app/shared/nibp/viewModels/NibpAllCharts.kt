/*
 * Defines the state holder behind the NIBP charts. It exposes the measurement map, the systolic,
 * mean and diastolic results and the chart mode as StateFlows. Callers add, delete or favourite
 * measurements, move between online, history and review modes, and reload from stored result
 * elements with the suspending update. Callers invoke dispose when they are finished.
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
    val nibpMeasurements: StateFlow<Map<Uuid, NibpMeasurementChartData>>
    val systolicResult: StateFlow<BloodPressureResult>
    val meanResult: StateFlow<BloodPressureResult>
    val diastolicResult: StateFlow<BloodPressureResult>
    val currentNibpChartMode: StateFlow<NibpChartMode>
    val maxHistorySize: Int
    val maxHistoryDuration: Duration
    val fullDataCache: InMemoryNibpHistoryCache?
    fun addNibpMeasurement(nibp: NibpCalculatorOutput.Success)
    fun setFavoriteNibpResult(id: Uuid?)
    fun deleteNibpMeasurement(id: Uuid)
    fun changeCurrentChartToReview(id: Uuid)
    fun changeCurrentChartToHistory()
    fun changeCurrentChartToOnline()
    suspend fun updateNibpMeasurements(
        nibpResults: List<NibpResultElement>,
    )
    fun dispose()

    /**
     * Shared downsampling factors: 600 samples become 10 points for a thumbnail and 60 for the
     * full graph.
     */
    companion object {
        const val DOWN_SAMPLING_FACTOR_TO_THUMBNAIL = 60
        const val DOWN_SAMPLING_FACTOR_TO_FULL_GRAPH = 10
    }
}
