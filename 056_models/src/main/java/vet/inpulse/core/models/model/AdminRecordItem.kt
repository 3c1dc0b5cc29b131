/*
 * Serializable record summary: the Uuid id is written as a string by a custom serializer, and
 * macAddress falls back to null when absent from input.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
data class AdminRecordItem(
    val refCode: String?,
    val patientName: String?,
    val start: Long,
    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid,
    val type: RecordType,
    val deleted: Boolean,
    val sync: Int,
    val total: Int,
    val macAddress: List<String>? = null,
)
