/*
 * Pairs a sort key with a SorterOrder; as a data class, two pairs with equal fields compare equal.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

data class VeterinarianSorterOrder(val sorter: VeterinarianSorter, val order: SorterOrder)
