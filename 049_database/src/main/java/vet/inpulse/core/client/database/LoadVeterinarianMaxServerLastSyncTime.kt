/*
 * Carries one nullable Long named MAX, which may be null.
 */
package vet.inpulse.core.client.database

data class LoadVeterinarianMaxServerLastSyncTime(
    val MAX: Long?,
)
