/*
 * Value holding one record's upload details; refCode and dataUrl may be null.
 */
package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

data class RecordToUpload(
    val id: Uuid,
    val refCode: String?,
    val type: RecordType,
    val lastModified: Long,
    val dataUrl: String?
)
