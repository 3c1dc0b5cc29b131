/*
 * Pairs a patient sorter with the direction to apply it.
 */
package vet.inpulse.app.registration.viewModels.patients

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

data class PatientSorterOrder (
    val sorter: PatientSorter,
    val order: SorterOrder,
)
