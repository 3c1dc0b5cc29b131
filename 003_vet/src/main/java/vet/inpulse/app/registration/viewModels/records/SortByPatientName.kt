/*
 * Compares record items by patient name ignoring case; compareValues ranks items with no name
 * before every named item.
 */
package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.core.models.model.RecordItem

class SortByPatientName<T> : Comparator<RecordItem> {
    override fun compare(
        a: RecordItem,
        b: RecordItem
    ): Int {
        return compareValues(
            a.patientName?.lowercase(),
            b.patientName?.lowercase()
        )
    }
}
