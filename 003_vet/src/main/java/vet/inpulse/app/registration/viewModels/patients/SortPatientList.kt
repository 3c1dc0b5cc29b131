/*
 * Returns a new sorted copy of a patient list, taking the key from the sorter's field and the
 * direction from its order, leaving the input unchanged.
 */
package vet.inpulse.app.registration.viewModels.patients

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.PatientItem

internal suspend fun sortPatientList(

    sorter: PatientSorterOrder,
    data: List<PatientItem>
) = when (sorter.sorter) {
    PatientSorter.NAME -> when (sorter.order) {
        // Lowercasing makes name order ignore letter case.
        SorterOrder.ASCENDING -> data.sortedBy { it.name.lowercase() }
        SorterOrder.DESCENDING -> data.sortedByDescending { it.name.lowercase() }
    }

    PatientSorter.OWNER_NAME -> when (sorter.order) {
        // Patients with no owner name get a null key, which sorts first ascending and last
        // descending; the same holds for a missing breed.
        SorterOrder.ASCENDING -> data.sortedBy { it.ownerName?.lowercase() }
        SorterOrder.DESCENDING -> data.sortedByDescending { it.ownerName?.lowercase() }
    }

    PatientSorter.BREED -> when (sorter.order) {
        SorterOrder.ASCENDING -> data.sortedBy { it.breed?.name?.lowercase() }
        SorterOrder.DESCENDING -> data.sortedByDescending { it.breed?.name?.lowercase() }
    }

    PatientSorter.DATE -> when (sorter.order) {
        // The sort is stable, so equal dates keep their input order.
        SorterOrder.ASCENDING -> data.sortedBy { it.lastModified }
        SorterOrder.DESCENDING -> data.sortedByDescending { it.lastModified }
    }
}
