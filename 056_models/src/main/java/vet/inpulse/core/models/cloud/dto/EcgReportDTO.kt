/*
 * Describes a cloud-synchronized ECG exam report as a sealed, versioned serializable type, so
 * kotlinx.serialization chooses the concrete version from the serialized type name.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EcgReportDTO: SynchronizableDTO {
    val examId: String

    @Serializable
    @SerialName("EcgReport.V1")
    data class V1(
        override val examId: String,
        val reportDate: Long,
        val cardiologistId: String?,
        val conclusion: String,
        val comments: String,
        val analysisUrl: String?,
        override val id: String,
        val deleted: Boolean,
        override val lastModified: Long,
        val extraData: String?,
        override val serverSyncTime: Long = 0
    ) : EcgReportDTO
}
