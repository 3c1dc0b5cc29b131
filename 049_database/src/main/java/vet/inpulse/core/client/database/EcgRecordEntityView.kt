/*
 * Holds one ECG record's fields, including upload and sync state, as immutable values.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * As a data class, equality and copy cover every property; only id, recordType, recordStart,
 * deleted, lastModified and serverLastSyncTime can never be null.
 */
data class EcgRecordEntityView(
  val id: Uuid,
  val drugs: String?,
  val comments: String?,
  val requestorId: Uuid?,
  val extraData: String?,
  val recordType: RecordType,
  val patientId: Uuid?,
  val establishmentId: Uuid?,
  val responsibleId: Uuid?,
  val orgId: Uuid?,
  val recordStart: Long,
  val recordEnd: Long?,
  val refCode: String?,
  val dataUploadTimestamp: Long?,
  val dataUrl: String?,
  val dataHash: String?,
  val deleted: Boolean,
  val lastModified: Long,
  val serverLastSyncTime: Long,
  val syncError: String?,
  val metadata: String?,
  val recordExtraData: String?
)
