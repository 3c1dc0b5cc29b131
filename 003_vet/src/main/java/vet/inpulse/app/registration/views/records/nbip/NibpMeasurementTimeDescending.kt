/*
 * Orders NIBP chart data newest first by comparing measurement times.
 */
package vet.inpulse.app.registration.views.records.nbip

import kotlin.comparisons.compareValues
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData

class NibpMeasurementTimeDescending : Comparator<NibpMeasurementChartData> {
    override fun compare(
        a: NibpMeasurementChartData,
        b: NibpMeasurementChartData
    ): Int {
        // Passing b before a inverts compareValues, so later times sort earlier.
        return compareValues(b.measurementTime, a.measurementTime)
    }
}
