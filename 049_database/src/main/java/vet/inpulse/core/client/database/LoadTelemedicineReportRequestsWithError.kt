/*
 * Holds one telemedicine report request row together with its center name and a non-null sync
 * error text. As a data class, it compares, hashes and copies by all of its fields.
 */
package vet.inpulse.core.client.database

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequestState

/**
 * The analyst, cancel and report fields are nullable, so a row may lack any of them.
 */
data class LoadTelemedicineReportRequestsWithError(
    val id: Uuid,
    val recordType: RecordType,
    val recordId: Uuid?,
    val orgId: Uuid,
    val telemedicineCenterId: Uuid,
    val requestState: TelemedicineReportRequestState,
    val requestDate: Long,
    val telemedicineCenterName: String,
    val isUrgent: Boolean,
    val analystId: Uuid?,
    val analystName: String?,
    val cancelReason: Int?,
    val cancelComment: String?,
    val cancelDate: Long?,
    val reportUrl: String?,
    val reportComment: String?,
    val reportConclusion: String?,
    val reportDate: Long?,
    val reportChatRoomUrl: String?,
    val serverSyncTime: Long,
    val syncError: String
)
