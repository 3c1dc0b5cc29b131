/*
 * Serializable base for records: each subtype supplies timing, linked ids, uploaded-data details,
 * sync fields, optional metadata and its RecordType.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

@Serializable
sealed class Record {
    abstract val id: Uuid
    abstract val recordStart: Long
    abstract val recordEnd: Long?
    abstract val patientId: Uuid?
    abstract val establishmentId: Uuid?
    abstract val responsibleId: Uuid?
    abstract val refCode: String?
    abstract val dataUrl: String?
    abstract val dataUploadTimestamp: Long?
    abstract val dataHash: String?
    abstract val deleted: Boolean
    abstract val lastModified: Long
    abstract val serverSyncTime: Long
    abstract val syncError: String?
    abstract val recordExtraData: String?

    abstract val metadata: RecordMetadata?

    abstract fun recordType(): RecordType
}
