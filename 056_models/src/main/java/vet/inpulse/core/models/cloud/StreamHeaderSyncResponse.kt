/*
 * Serializable header for one stream: the owning record's UUID (encoded as a string), its data
 * type and stream id, with its size and a server-side last-modified value.
 */
package vet.inpulse.core.models.cloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.StreamDataType
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
data class StreamHeaderSyncResponse(
    @Serializable(with = UuidAsStringSerializer::class)
    val recordId: Uuid,
    val type: StreamDataType,
    val streamId: String,
    val size: Long,
    val serverLastModified: Long,
)
