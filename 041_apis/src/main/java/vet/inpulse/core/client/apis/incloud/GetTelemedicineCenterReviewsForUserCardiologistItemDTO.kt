/*
 * Serializable item with a nullable report URL and a nullable Long report date.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class GetTelemedicineCenterReviewsForUserCardiologistItemDTO(
    val reportUrl: String?,
    val reportDate: Long?
)
