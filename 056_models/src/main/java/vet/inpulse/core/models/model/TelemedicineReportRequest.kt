/*
 * Models a telemedicine report request as a serializable sealed interface with one data class per
 * lifecycle stage: requested, canceled and reported. The shared properties sit on the interface.
 * Each variant adds its own data and fixes its state, so callers can branch with an exhaustive
 * when over the subtype or read state directly.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * Being sealed and serializable, each subtype is encoded polymorphically under its SerialName, and
 * the Uuid fields are written as strings through UuidAsStringSerializer.
 */
@Serializable
sealed interface TelemedicineReportRequest {
    val id: Uuid
    val recordType: RecordType
    /**
     * Nullable in every variant, so a request can exist without a linked record.
     */
    val recordId: Uuid?
    val telemedicineCenterId: Uuid
    val telemedicineCenterName: String
    val requestDate: Long
    val isUrgent: Boolean
    val state: TelemedicineReportRequestState
    val serverSyncTime: Long
    /**
     * Only Requested defaults this to null; the other variants must be given it explicitly.
     */
    val syncError: String?

    @Serializable
    @SerialName("Requested")
    data class Requested(
        @Serializable(with = UuidAsStringSerializer::class)
        override val id: Uuid,
        override val recordType: RecordType,
        @Serializable(with = UuidAsStringSerializer::class)
        override val recordId: Uuid?,
        @Serializable(with = UuidAsStringSerializer::class)
        override val telemedicineCenterId: Uuid,
        override val telemedicineCenterName: String,
        override val requestDate: Long,
        override val isUrgent: Boolean,
        override val serverSyncTime: Long,
        override val syncError: String? = null
    ): TelemedicineReportRequest {
        // Declared in the body, not the constructor, so the data class equals, hashCode and copy
        // ignore it and it always matches the variant.
        override val state: TelemedicineReportRequestState = TelemedicineReportRequestState.REQUESTED
    }

    /**
     * Carries cancel details. The analyst fields are nullable here, so a cancellation need not
     * name an analyst.
     */
    @Serializable
    @SerialName("Canceled")
    data class Canceled(
        @Serializable(with = UuidAsStringSerializer::class)
        override val id: Uuid,
        override val recordType: RecordType,
        @Serializable(with = UuidAsStringSerializer::class)
        override val recordId: Uuid?,
        @Serializable(with = UuidAsStringSerializer::class)
        override val telemedicineCenterId: Uuid,
        override val telemedicineCenterName: String,
        override val requestDate: Long,
        override val isUrgent: Boolean,
        override val serverSyncTime: Long,
        @Serializable(with = UuidAsStringSerializer::class)
        val analystId: Uuid?,
        val analystName: String?,
        val reason: TelemedicineReportRequestCancelReason,
        val comment: String,
        val cancelDate: Long,
        override val syncError: String?
    ): TelemedicineReportRequest {
        override val state: TelemedicineReportRequestState = TelemedicineReportRequestState.CANCELED
    }

    /**
     * Unlike Canceled, analystId and analystName are non-null, so every report names its analyst,
     * while chatRoomUrl may be absent.
     */
    @Serializable
    @SerialName("Reported")
    data class Reported(
        @Serializable(with = UuidAsStringSerializer::class)
        override val id: Uuid,
        override val recordType: RecordType,
        @Serializable(with = UuidAsStringSerializer::class)
        override val recordId: Uuid?,
        @Serializable(with = UuidAsStringSerializer::class)
        override val telemedicineCenterId: Uuid,
        override val telemedicineCenterName: String,
        override val requestDate: Long,
        override val isUrgent: Boolean,
        override val serverSyncTime: Long,
        val url: String,
        val comment: String,
        val conclusion: String,
        @Serializable(with = UuidAsStringSerializer::class)
        val analystId: Uuid,
        val analystName: String,
        val reportDate: Long,
        val chatRoomUrl: String?,
        override val syncError: String?
    ): TelemedicineReportRequest {
        override val state: TelemedicineReportRequestState = TelemedicineReportRequestState.REPORTED
    }
}
