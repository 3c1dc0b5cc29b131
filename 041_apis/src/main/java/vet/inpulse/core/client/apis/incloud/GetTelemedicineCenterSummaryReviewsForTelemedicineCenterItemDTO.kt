/*
 * Describes one summary review report for a telemedicine center.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * Only reportData has a default, so input may omit that key; reportUrl and reportDate keys must
 * appear, even if null.
 */
@Serializable
data class GetTelemedicineCenterSummaryReviewsForTelemedicineCenterItemDTO(
    val reportUrl: String?,
    val reportDate: Long?,
    val reportData: TelemedicineSummaryDTO? = null,
)
