/*
 * Wraps a telemedicine center's per-organization review reports as a serializable success payload.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
object GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse {
    /**
     * Fixes the serial name to "Success" instead of the fully qualified class name.
     */
    @SerialName("Success")
    @Serializable
    data class Success(
        val reports: List<GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterItemDTO>,
    )
}
