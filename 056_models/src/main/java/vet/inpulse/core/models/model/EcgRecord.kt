/*
 * Holds one ECG recording as a serializable data value extending Record, adding drugs, comments,
 * requestor and extraData to Record's shared fields; every Uuid field is written as a string
 * through UuidAsStringSerializer.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * No parameter has a default, so kotlinx.serialization needs every key in the input, even nullable
 * ones, which may then carry null.
 */
@Serializable
data class EcgRecord(
    override val refCode: String?,
    val drugs: String,
    val comments: String,

    @Serializable(with = UuidAsStringSerializer::class)
    val requestorId: Uuid?,

    @Serializable(with = UuidAsStringSerializer::class)
    override val id: Uuid,

    @Serializable(with = UuidAsStringSerializer::class)
    override val patientId: Uuid?,

    @Serializable(with = UuidAsStringSerializer::class)
    override val establishmentId: Uuid?,

    @Serializable(with = UuidAsStringSerializer::class)
    override val responsibleId: Uuid?,

    override val recordStart: Long,
    override val recordEnd: Long?,
    override val dataUrl: String?,
    override val dataUploadTimestamp: Long?,
    override val dataHash: String?,
    override val deleted: Boolean,
    override val lastModified: Long,
    override val serverSyncTime: Long,
    override val syncError: String?,
    override val recordExtraData: String?,
    override val metadata: RecordMetadata?,

    val extraData: String?
) : Record() {
    /**
     * Returns a fixed tag, so callers can tell ECG records from other Record kinds without
     * checking the class.
     */
    override fun recordType(): RecordType = RecordType.ECG_RECORD
}
