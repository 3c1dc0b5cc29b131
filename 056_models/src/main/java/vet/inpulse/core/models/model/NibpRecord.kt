/*
 * Holds one NIBP record as an immutable serializable value, combining the Record fields it
 * overrides with pressure results, notes and extra data kept as nullable strings.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * The Uuid fields are written as strings through UuidAsStringSerializer. Nullable fields may be
 * null, but id, recordStart, deleted, lastModified and serverSyncTime are non-null with no
 * defaults, so input must supply them.
 */
@Serializable
data class NibpRecord @OptIn(ExperimentalUuidApi::class) constructor(
    override val refCode: String?,
    val drugsInCourse: String?,
    val comments: String?,
    val conclusion: String?,
    val systolicPressureResult: String?,
    val meanPressureResult: String?,
    val diastolicPressureResult: String?,
    val presentedResult: Long?,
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
    val extraData: String?,
): Record() {
    /**
     * Returns the same constant for every instance, so code holding a Record can tell this kind
     * apart without checking its fields.
     */
    override fun recordType(): RecordType = RecordType.NIBP_RECORD
}
