/*
 * Immutable value pairing a Long timestamp with a list of string ids.
 */
package vet.inpulse.core.models.cloud

data class ServerSyncInfo(
    val timestamp: Long,
    val idsMatchingTimestamp: List<String>
)
