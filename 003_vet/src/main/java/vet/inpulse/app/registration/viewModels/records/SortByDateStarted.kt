/*
 * Compares record items by start epoch so sortedWith puts the earliest first; the list view
 * reverses this for descending order.
 */
package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.core.models.model.RecordItem

class SortByDateStarted<T> : Comparator<RecordItem> {
    override fun compare(
        a: RecordItem,
        b: RecordItem
    ): Int {
        return compareValues(
            a.dateStartedEpoch,
            b.dateStartedEpoch
        )
    }
}
