/*
 * Wraps one nullable Long named MAX, so callers must handle null.
 */
package vet.inpulse.core.client.database

data class LoadEcgReportMaxServerLastSyncTime(
    val MAX: Long?,
)
