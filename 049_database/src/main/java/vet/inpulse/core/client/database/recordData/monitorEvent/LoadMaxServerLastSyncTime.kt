/*
 * Holds a single nullable Long, MAX, where null means no value.
 */
package vet.inpulse.core.client.database.recordData.monitorEvent

data class LoadMaxServerLastSyncTime(
    val MAX: Long?
)
