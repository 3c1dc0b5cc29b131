/*
 * Holds one telemedicine report request as a serializable data class: the center, an optional
 * cardiologist, cancel and report state, and the ECG record it concerns. The Uuid fields are
 * written as strings through UuidAsStringSerializer, and isLocked is derived from the cardiologist
 * field alone.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.RegistrationId
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * Only isFavorite has a default (false), so under the default Json settings it may be omitted from
 * input while every other field must be present, even the nullable ones.
 */
@Serializable
data class IncloudTelemedicineReportRequestDTO(
    @Serializable(UuidAsStringSerializer::class) val id: Uuid,
    @Serializable(UuidAsStringSerializer::class) val telemedicineCenterId: Uuid,
    val telemedicineCenterName: String,
    val telemedicineCenterImageUrl: String?,
    @Serializable(UuidAsStringSerializer::class) val cardiologistId: Uuid?,
    val cardiologistName: String?,
    val cardiologistSignatureUrl: String?,
    val cardiologistProfessionalRegistration: RegistrationId?,
    val chatRoomUrl: String?,
    val dueDate: Long,
    val urgent: Boolean,
    val requestDate: Long,
    val organizationName: String?,
    val isCanceled: Boolean,
    val cancelReason: Int?,
    val cancelDate: Long?,
    val cancelComment: String?,
    val isReported: Boolean,
    val reportUrl: String?,
    val reportComment: String?,
    val reportConclusion: String?,
    val reportDate: Long?,
    val isExamInIncloud: Boolean,
    val serverSyncTime: Long,
    val analysisUrl: String?,
    val ecgRecordInfo: EcgRecordInfoDTO,
    val isFavorite: Boolean = false,

) {
    /**
     * True whenever cardiologistId is non-null, whatever the cancel or report flags hold; a
     * request with a cardiologistName but a null id counts as unlocked.
     */
    fun isLocked(): Boolean {
        return cardiologistId != null
    }

}
