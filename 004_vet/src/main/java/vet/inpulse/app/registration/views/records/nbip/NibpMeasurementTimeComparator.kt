/*
 * Sorts NIBP chart entries by measurementTime in descending order.
 */
package vet.inpulse.app.registration.views.records.nbip

import java.util.Comparator
import kotlin.comparisons.compareValues
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData

// Orders measurements newest first.
class NibpMeasurementTimeComparator<T> : Comparator<T> {

    /**
     * Both arguments are cast to NibpMeasurementChartData, so comparing anything else throws
     * ClassCastException. The arguments are swapped to reverse the order: for times 10 and 20,
     * compareValues(20, 10) is positive, so 20 sorts first.
     */
    override fun compare(
        a: T,
        b: T,
    ) = compareValues(
        (b as NibpMeasurementChartData).measurementTime,
        (a as NibpMeasurementChartData).measurementTime,
    )
}
