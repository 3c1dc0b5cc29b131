/*
 * Holds one ECG report as a serializable record: exam and cardiologist references, conclusion and
 * comments, optional analysis, plus a deleted flag and sync bookkeeping.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * All three UUIDs serialize as strings through UuidAsStringSerializer; examId and cardiologistId
 * may be null, id may not.
 */
@Serializable
data class EcgReport(
    @Serializable(with = UuidAsStringSerializer::class) val examId: Uuid?,
    val reportDate: Long,
    @Serializable(with = UuidAsStringSerializer::class) val cardiologistId: Uuid?,
    val conclusion: String,
    val comments: String,
    val analysis: EcgAnalysis?,

    @Serializable(with = UuidAsStringSerializer::class) val id: Uuid,
    val deleted: Boolean,
    val lastModified: Long,
    val serverSyncTime: Long,
    val syncError: String?,
    val extraData: String?
)
