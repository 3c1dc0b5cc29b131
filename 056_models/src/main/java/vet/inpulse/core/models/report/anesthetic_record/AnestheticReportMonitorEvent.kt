/*
 * Holds one anesthetic-report monitor event as a versioned, serializable record.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.MonitorEventType

@Serializable
sealed interface AnestheticReportMonitorEvent {
    /**
     * Tagged "V1"; eventType may be omitted, becoming null, while description and time are
     * required.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val eventType: MonitorEventType? = null,
        val eventDescription: String,
        val measurementTime: Long
    ) : AnestheticReportMonitorEvent
}
