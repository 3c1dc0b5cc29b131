/*
 * Names the three chart modes as a closed set: live online with no data, review of one
 * measurement, and history of summaries.
 */
package vet.inpulse.app.shared.nibp.data

import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.core.models.record_data.NibpMeasurementSummary

sealed interface NibpChartMode {

    data object Online : NibpChartMode

    data class Review(val measurement: NibpMeasurementChartData) : NibpChartMode

    data class History(
        val measurementSummaries: Collection<NibpMeasurementSummary>
    ) : NibpChartMode
}
