/*
 * Declares the fields that every synchronizable record transfer object exposes: its time span,
 * linked ids, uploaded data location and hash, and its RecordType.
 */
package vet.inpulse.core.models.cloud.dto

import vet.inpulse.core.models.model.RecordType

sealed interface RecordDTO : SynchronizableDTO {
    val recordStart: Long

    /**
     * Nullable, so a record may have no end time.
     */
    val recordEnd: Long?

    val establishmentId: String?

    val patientId: String?

    val responsibleId: String?

    val refCode: String?

    val deleted: Boolean

    val dataUrl: String?

    val dataUploadTimestamp: Long?

    val dataHash: String?

    val recordExtraData: String?

    val metadata: String?

    fun recordType(): RecordType
}
