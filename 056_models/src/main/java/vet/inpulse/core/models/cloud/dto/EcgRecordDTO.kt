/*
 * Defines the serializable ECG record as a sealed, versioned family of RecordDTO types. Every
 * version reports ECG_RECORD through the shared default, and kotlinx.serialization picks the
 * version by its serial name.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordType

@Serializable
sealed interface EcgRecordDTO : RecordDTO {

    override fun recordType(): RecordType = RecordType.ECG_RECORD

    @Serializable
    @SerialName(value = "EcgRecord.V1")
    data class V1(
        override val refCode: String?,
        val drugs: String?,
        val comments: String?,
        val requestorId: String?,
        override val id: String,
        override val patientId: String?,
        override val establishmentId: String?,
        override val responsibleId: String?,
        override val recordStart: Long,
        override val recordEnd: Long?,
        override val dataUrl: String?,
        override val dataUploadTimestamp: Long?,
        override val dataHash: String?,
        override val deleted: Boolean,
        override val lastModified: Long,
        override val recordExtraData: String?,
        val extraData: String?,
        override val metadata: String?,
        override val serverSyncTime: Long = 0L,
    ) : EcgRecordDTO
}
