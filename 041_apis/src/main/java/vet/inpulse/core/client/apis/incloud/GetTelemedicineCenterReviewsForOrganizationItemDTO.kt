/*
 * Serializable review item: reportUrl and reportDate must be present in the input, though they may
 * be null, while a missing reportData decodes as null.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class GetTelemedicineCenterReviewsForOrganizationItemDTO(
    val reportUrl: String?,
    val reportDate: Long?,
    val reportData: TelemedicineReviewDTO? = null
)
