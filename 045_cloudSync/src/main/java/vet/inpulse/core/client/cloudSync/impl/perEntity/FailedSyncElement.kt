/*
 * One entity that failed to sync: its id, a readable label and the error text.
 */
package vet.inpulse.core.client.cloudSync.impl.perEntity

data class FailedSyncElement(
    val id: String,
    val ref: String,
    val error: String,
)
