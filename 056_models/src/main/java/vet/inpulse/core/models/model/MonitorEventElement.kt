/*
 * A serializable record element for a monitor event, with a timestamp, an optional description, an
 * event type and an optional id written as a string.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Suppress("unused")
@Serializable
data class MonitorEventElement @OptIn(ExperimentalUuidApi::class) constructor(
    override val timestamp: Long,
    val eventDescription: String?,
    val eventType: MonitorEventType,
    @Serializable(UuidAsStringSerializer::class)
    val id: Uuid?
) : RecordDataElement() {
    /**
     * Reports MONITOR_EVENT as this element's record kind.
     */
    override fun type(): RecordDataType = RecordDataType.MONITOR_EVENT
}
