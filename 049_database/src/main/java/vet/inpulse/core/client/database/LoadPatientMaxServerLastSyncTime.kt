/*
 * Holds one nullable Long, MAX, so callers must handle null before use.
 */
package vet.inpulse.core.client.database

data class LoadPatientMaxServerLastSyncTime(
    val MAX: Long?
)
