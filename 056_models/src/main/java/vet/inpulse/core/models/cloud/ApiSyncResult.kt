/*
 * Models a serializable sync result: the sealed interface's single variant, V1, bundles a sync
 * time, downloaded items, per-id server sync times, rejected ids and per-id save errors.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ApiSyncResult<out T> {
    /**
     * Polymorphic serialization writes "V1" as this variant's type discriminator, so renaming the
     * class keeps the wire format.
     */
    @Serializable
    @SerialName("V1")
    data class V1<T>(
        val syncTime: Long,
        val downloadList: List<T>,
        val updateSyncTime: List<ElementIdAndSyncTime>,
        val rejected: List<String>,
        val failedToSave: List<ElementIdAndError>,
    ) : ApiSyncResult<T>

    @Serializable
    data class ElementIdAndSyncTime(val id: String, val serverSyncTime: Long) {
    }

    @Serializable
    data class ElementIdAndError(val id: String, val error: String) {
    }
}
