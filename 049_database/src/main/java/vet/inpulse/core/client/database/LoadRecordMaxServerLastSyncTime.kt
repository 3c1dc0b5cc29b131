/*
 * Holds one nullable Long, MAX, compared by value through data-class equality.
 */
package vet.inpulse.core.client.database

data class LoadRecordMaxServerLastSyncTime(
    val MAX: Long?
)
