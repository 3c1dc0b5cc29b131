package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import vet.inpulse.core.models.model.RecordType

/**
 * Class collecting essential fields of the record entity that should be uploaded.
 * It does not contain the entire record entity.
 */
data class RecordToUpload @OptIn(ExperimentalUuidApi::class) constructor(
    val id: Uuid,
    val refCode: String?,
    val type: RecordType,
    val lastModified: Long
)
