/*
 * Models a measurement's chart in three states: no data, loading, or loaded with oscillometry
 * data. Each state carries the result id, summary and favorite flag, so the summary is available
 * whatever the chart's state.
 */
package vet.inpulse.app.shared.nibp.charts

import kotlin.uuid.Uuid
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute

/**
 * Represents the chart data for an [NibpMeasurementSummary].
 */
sealed interface NibpMeasurementChartData {

    val resultId: Uuid
    val summary: NibpMeasurementSummary
    val isFavorite: Boolean

    /**
     * These are read through summary on each access, so they always match it and no state stores
     * its own copy.
     */
    val measurementTime: Long get() = summary.measurementTime
    val bloodPressures: BloodPressures get() = summary.bloodPressures
    val pulsePerMinute: PulsePerMinute? get() = summary.pulsePerMinute

    data class NoData(
        override val resultId: Uuid,
        override val summary: NibpMeasurementSummary,
        override val isFavorite: Boolean
    ) : NibpMeasurementChartData


    data class Loading(
        override val resultId: Uuid,
        override val summary: NibpMeasurementSummary,
        override val isFavorite: Boolean
    ) : NibpMeasurementChartData

    /**
     * Only this state holds chartData, so callers must match on the state before they can read it.
     */
    data class Loaded(
        override val resultId: Uuid,
        override val summary: NibpMeasurementSummary,
        override val isFavorite: Boolean,
        val chartData: OscillometryChartData,
    ) : NibpMeasurementChartData
}
