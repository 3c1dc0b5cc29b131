/*
 * Pairs a record sort key with its direction, passed to sortRecords.
 */
package vet.inpulse.app.registration.viewModels.records

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

internal data class RecordSorterOrder(val sorter: RecordSorter, val order: SorterOrder)
