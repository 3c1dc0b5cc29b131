/*
 * Holds one stored telemedicine report request row with typed fields, and bundles the SQLDelight
 * column adapters that convert those fields to and from their database forms.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequestState

/**
 * Nullable fields such as analyst, cancel and report values may be null when the request has not
 * reached those stages; requestDate and serverSyncTime are always present.
 */
data class TelemedicineReportRequestEntity(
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
    val syncError: String?
) {
    /**
     * Converts Uuid values to String columns and RecordType, request state and cancel reason
     * values to Long columns.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val recordTypeAdapter: ColumnAdapter<RecordType, Long>,
        val recordIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val telemedicineCenterIdAdapter: ColumnAdapter<Uuid, String>,
        val requestStateAdapter: ColumnAdapter<TelemedicineReportRequestState, Long>,
        val analystIdAdapter: ColumnAdapter<Uuid, String>,
        val cancelReasonAdapter: ColumnAdapter<Int, Long>,
    )
}
