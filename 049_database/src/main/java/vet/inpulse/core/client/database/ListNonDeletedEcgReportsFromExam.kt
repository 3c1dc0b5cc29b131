/*
 * Holds one ECG report as flat fields: identifiers, report text, sync bookkeeping and an optional
 * cardiologist name.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid

/**
 * As a data class, its equality and copy cover every field, sync fields included.
 */
data class ListNonDeletedEcgReportsFromExam(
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
    val extraData: String?,
    val cardiologistName: String?,
)
