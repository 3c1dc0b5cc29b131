/*
 * Describes a monitor event as a serializable record; its versioned variants sit under one sealed
 * interface, and each reports the monitor-event record type.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordDataType

@Serializable
sealed interface MonitorEventDTO : RecordDataDTO {

    /**
     * The "V1" serial name tags this variant in polymorphic output, so renaming it stops earlier
     * data from decoding; a missing serverSyncTime decodes as 0.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val timestamp: Long,
        val eventDescription: String?,
        val eventType: Int?,

        override val deleted: Boolean,
        override val recordId: String,
        override val id: String,
        override val lastModified: Long,
        override val serverSyncTime: Long = 0L,
    ) : MonitorEventDTO

    override fun type() = RecordDataType.MONITOR_EVENT
}
