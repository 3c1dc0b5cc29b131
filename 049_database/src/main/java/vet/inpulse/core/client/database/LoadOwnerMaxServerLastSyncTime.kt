/*
 * Holds one nullable Long, MAX, with the same shape as its sibling classes.
 */
package vet.inpulse.core.client.database

data class LoadOwnerMaxServerLastSyncTime(
    val MAX: Long?
)
