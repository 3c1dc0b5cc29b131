/*
 * Holds the serializable success reply for reviews of the user's cardiologist, wrapping a list of
 * report items.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetTelemedicineCenterReviewsForUserCardiologistResponse {
    /**
     * The serial name "Success" identifies this class when it is encoded polymorphically.
     */
    @Serializable
    @SerialName("Success")
    data class Success(
        val reports: List<GetTelemedicineCenterReviewsForUserCardiologistItemDTO>
    )
}
