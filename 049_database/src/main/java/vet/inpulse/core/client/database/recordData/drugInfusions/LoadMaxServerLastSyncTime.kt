/*
 * Wraps one nullable Long, MAX, in a data class with value equality.
 */
package vet.inpulse.core.client.database.recordData.drugInfusions

data class LoadMaxServerLastSyncTime(
    val MAX: Long?
)
