/*
 * Holds one ECG report row: the report's content fields plus sync fields for last modification,
 * the deleted flag, last server sync time and sync error.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class EcgReportEntity(
    val id: Uuid,
    val examId: Uuid?,
    val orgId: Uuid,
    val reportDate: Long,
    val cardiologistId: Uuid?,
    val conclusion: String,
    val comments: String,
    val analysisUrl: String?,

    val lastModified: Long,
    val deleted: Boolean,

    val serverLastSyncTime: Long,
    val syncError: String?,
    val extraData: String?
) {
    /**
     * Bundles one String-backed column adapter for each of the four Uuid fields, including the
     * nullable examId and cardiologistId.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val examIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val cardiologistIdAdapter: ColumnAdapter<Uuid, String>
    )
}
