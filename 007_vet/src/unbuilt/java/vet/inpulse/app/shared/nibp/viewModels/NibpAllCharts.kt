/*
 * Defines the NIBP chart state: chart data per measurement keyed by Uuid, three blood pressure
 * result flows, and the current chart mode, which the open methods switch. Measurements are added,
 * favorited or deleted by id, history is loaded by a suspending call, and dispose ends use.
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

    /**
     * Nullable, so an implementation may expose no history cache.
     */
    val fullDataCache: InMemoryNibpHistoryCache?
    val maxHistoryDuration: Duration
    val maxHistorySize: Int

    fun addNibpMeasurement(nibp: NibpCalculatorOutput.Success)
    fun setFavoriteNibpResult(id: Uuid?)
    fun deleteNibpMeasurement(id: Uuid)

    fun openReviewChart(id: Uuid)
    fun openHistoryChart()
    fun openOnlineChart()

    suspend fun updateHistory(nibpResults: List<NibpResultElement>)

    companion object {
        const val DOWN_SAMPLING_FACTOR_TO_FULL_GRAPH = 10

        const val DOWN_SAMPLING_FACTOR_TO_THUMBNAIL = 60
    }

    fun dispose()
}
