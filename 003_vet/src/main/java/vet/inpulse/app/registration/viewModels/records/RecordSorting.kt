/*
 * Orders records by the field and direction named in a RecordSorterOrder, picking one of ten
 * comparator branches, and returns a new list without changing the input.
 */
package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.RecordItem

/**
 * The when is exhaustive over RecordSorter, so any new constant needs a branch here. Kotlin's
 * sortedBy is stable, so records with equal keys keep their incoming order.
 */
internal fun sortRecords(sorter: RecordSorterOrder, data: List<RecordItem>): List<RecordItem> {
    return when(sorter.sorter){
        RecordSorter.DATE_CREATED -> when(sorter.order){
            SorterOrder.ASCENDING -> data.sortedBy { it.dateStartedEpoch }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.dateStartedEpoch }
        }
        RecordSorter.DATE_MODIFIED -> when(sorter.order){
            SorterOrder.ASCENDING -> data.sortedBy { it.lastModified }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.lastModified }
        }
        RecordSorter.PATIENT -> when(sorter.order){
            // Names are lowercased so case does not affect order. Null keys sort before any
            // string, so ascending puts records without a patient name first and descending puts
            // them last.
            SorterOrder.ASCENDING -> data.sortedBy { it.patientName?.lowercase() }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.patientName?.lowercase() }
        }
        RecordSorter.OWNER -> when(sorter.order){
            SorterOrder.ASCENDING -> data.sortedBy { it.ownerName?.lowercase() }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.ownerName?.lowercase() }
        }
        // Reference codes compare as text, not numbers, so "10" comes before "9".
        RecordSorter.REF_CODE -> when(sorter.order){
            SorterOrder.ASCENDING -> data.sortedBy { it.refCode?.lowercase() }
            SorterOrder.DESCENDING -> data.sortedByDescending { it.refCode?.lowercase() }
        }
    }
}
