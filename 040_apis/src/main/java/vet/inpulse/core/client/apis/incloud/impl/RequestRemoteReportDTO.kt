/*
 * Serializable payload that names an organization, record and telemedicine center by Uuid, plus an
 * urgency flag.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class RequestRemoteReportDTO(
    val organizationId: Uuid,
    val recordId: Uuid,
    val telemedicineCenterId: Uuid,
    val isUrgent: Boolean
)
