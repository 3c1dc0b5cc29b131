/*
 * Serializable identifier for one stream, made of its record UUID, data type and id, without the
 * size or timestamp that the header response carries.
 */
package vet.inpulse.core.models.cloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.StreamDataType
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
data class StreamInfo(
    @Serializable(with = UuidAsStringSerializer::class)
    val recordId: Uuid,
    val type: StreamDataType,
    val id: String,
)
