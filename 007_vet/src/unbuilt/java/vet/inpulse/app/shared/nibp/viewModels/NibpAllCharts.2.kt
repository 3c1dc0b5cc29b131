/*
 * Declares the contract of the blood pressure chart state holder. It exposes state flows for the
 * stage, the result lists, the per-component results and the chart mode, plus event flows for
 * delete outcomes. Commands act on individual measurements or lists of them.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.core.models.record_data.BloodPressureResult

@OptIn(ExperimentalUuidApi::class)
sealed interface NibpAllCharts {

    val shouldAutoSave: Boolean

    // STATEFUL
    val nibpStage: StateFlow<NibpStage>

    // DERIVED FROM RECORD ID
    val mostRecentNibpMeasurements: StateFlow<NibpResultListToDisplay>

    val allTimeBestNibpMeasurements: StateFlow<NibpResultListToDisplay>

    val worstNibpMeasurements: StateFlow<NibpResultListToDisplay>

    /**
     * NibpResultsUpdater fills this with toResultOrNull over the systolic values of all
     * measurements, so it can be null.
     */
    val systolicResult: StateFlow<BloodPressureResult?>

    val meanResult: StateFlow<BloodPressureResult?>

    val diastolicResult: StateFlow<BloodPressureResult?>

    // REVIEW CHART
    val currentNibpChartMode: StateFlow<NibpChartMode>

    /**
     * These are Unit events with no current value to read, unlike the StateFlow members above.
     */
    val isDeletingNibpMeasurementSuccess: SharedFlow<Unit>

    val isDeletingNibpMeasurementFailure: SharedFlow<Unit>


    fun workaround()

    fun handleNibpResult(result: NibpResult)

    fun toggleFavoriteNibp(measurement: UuidResultElement)

    fun openNibpChart(measurement: UuidResultElement)

    fun closeNibpChart()

    fun markUnsavedNibpAsAutoSaved()

    fun openNibpReviewChart(measurement: UuidResultElement)

    /**
     * Takes a list so that several results can be removed in one call.
     */
    fun deleteNibpResults(resultsToDelete: List<UuidResultElement>)

}
