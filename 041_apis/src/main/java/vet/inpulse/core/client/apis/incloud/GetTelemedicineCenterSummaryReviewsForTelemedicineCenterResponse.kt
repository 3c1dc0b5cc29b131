/*
 * Groups a serializable Success type that wraps a list of summary-review item DTOs.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse {

    /**
     * kotlinx.serialization uses "Success" as this class's serial name, such as its type
     * discriminator in polymorphic JSON.
     */
    @Serializable
    @SerialName("Success")
    data class Success(val reports: List<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterItemDTO>)

}
