/*
 * Orders measurement map entries by measurement time, newest first.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData

private class NibpMeasurementTimeDescendingComparator : Comparator<Map.Entry<Uuid, NibpMeasurementChartData>> {

    override fun compare(a: Map.Entry<Uuid, NibpMeasurementChartData>, b: Map.Entry<Uuid, NibpMeasurementChartData>): Int {
        // Passing b before a reverses compareValues' ascending order, so a later time sorts
        // earlier.
        return compareValues(b.value.measurementTime, a.value.measurementTime)
    }

}
