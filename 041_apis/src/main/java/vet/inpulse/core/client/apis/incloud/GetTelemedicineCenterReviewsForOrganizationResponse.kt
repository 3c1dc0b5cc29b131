/*
 * Nests the serializable success payload, which holds a list of review item DTOs.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetTelemedicineCenterReviewsForOrganizationResponse {
    /**
     * Its serial name is "Success", not the fully qualified class name.
     */
    @Serializable
    @SerialName("Success")
    data class Success(
        val reports: List<GetTelemedicineCenterReviewsForOrganizationItemDTO>
    )
}
