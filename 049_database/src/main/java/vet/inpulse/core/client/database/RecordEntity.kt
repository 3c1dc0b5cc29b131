/*
 * Models one stored record row, with its UUID and record-type columns converted through SQLDelight
 * column adapters, while timestamps, flags and text keep plain column types.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * Nullable fields hold columns that may be empty; every other field must always carry a value.
 */
data class RecordEntity(
    val id: Uuid,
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
    val recordExtraData: String?,
) {
    /**
     * Groups one adapter per converted column, storing each Uuid as a String and the RecordType as
     * a Long; the remaining fields need no adapter.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val recordTypeAdapter: ColumnAdapter<RecordType, Long>,
        val patientIdAdapter: ColumnAdapter<Uuid, String>,
        val establishmentIdAdapter: ColumnAdapter<Uuid, String>,
        val responsibleIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
    )
}
