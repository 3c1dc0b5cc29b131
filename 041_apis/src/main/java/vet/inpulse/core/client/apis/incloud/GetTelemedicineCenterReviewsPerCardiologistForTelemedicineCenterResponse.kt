/*
 * Holds the success payload for per-cardiologist telemedicine center reviews: a serializable list
 * of report items, given the serial name Success.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse {
    @Serializable
    @SerialName("Success")
    data class Success(
        val reports: List<GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterItemDTO>
    )
}
