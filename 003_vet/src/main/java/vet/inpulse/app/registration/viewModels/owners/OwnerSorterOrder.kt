/*
 * Pairs an owner sort field with its sort direction.
 */
package vet.inpulse.app.registration.viewModels.owners

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

data class OwnerSorterOrder(
    val sorter: OwnerSorter,
    val order: SorterOrder
)
