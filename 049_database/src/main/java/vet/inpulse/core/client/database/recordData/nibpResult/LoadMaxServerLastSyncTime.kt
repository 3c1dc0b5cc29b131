/*
 * Carries one nullable Long, MAX; equal instances compare by that value.
 */
package vet.inpulse.core.client.database.recordData.nibpResult

data class LoadMaxServerLastSyncTime(
    val MAX: Long?
)
