/*
 * Describes one organization's review report for a telemedicine center; every field except the id
 * is nullable, and reportData defaults to null when missing from input.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterItemDTO(
    val organizationId: Uuid,
    val organizationName: String?,
    val reportUrl: String?,
    val reportDate: Long?,
    val reportData: TelemedicineReviewDTO? = null
)
