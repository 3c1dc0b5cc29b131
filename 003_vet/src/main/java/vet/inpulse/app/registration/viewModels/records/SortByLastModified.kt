/*
 * Compares record items by their lastModified value in natural ascending order; the list view
 * reverses the result for descending order.
 */
package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.core.models.model.RecordItem

class SortByLastModified<T> : Comparator<RecordItem> {
    override fun compare(
        a: RecordItem,
        b: RecordItem
    ): Int {
        return compareValues(
            a.lastModified,
            b.lastModified
        )
    }
}
