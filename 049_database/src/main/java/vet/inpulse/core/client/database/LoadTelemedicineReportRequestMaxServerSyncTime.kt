/*
 * Holds one nullable Long, MAX, as a single-value result with data-class equality.
 */
package vet.inpulse.core.client.database

data class LoadTelemedicineReportRequestMaxServerSyncTime(
    val MAX: Long?
)
