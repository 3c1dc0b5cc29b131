/*
 * Pairs a finished-reports sort key with the order to apply it in.
 */
package vet.inpulse.app.shared.telemedicine.data

import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder

data class FinishedReportsSorterOrder(
	val sorter: FinishedReportsSorter,
	val order: SorterOrder,
)
