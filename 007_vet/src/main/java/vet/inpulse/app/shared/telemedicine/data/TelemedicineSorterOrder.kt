/*
 * Pairs a telemedicine sort key with the order it sorts in.
 */
package vet.inpulse.app.shared.telemedicine.data

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

data class TelemedicineSorterOrder(
    val sorter: TelemedicineSorter,
    val order: SorterOrder,
)
