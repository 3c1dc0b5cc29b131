/*
 * Sealed, serializable interface nesting two singleton errors about a cardiologist's relation to a
 * telemedicine center; both objects implement IncloudSendReportError and carry their SerialName as
 * the polymorphic type tag.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse {

    @Serializable
    @SerialName("CardiologistNotFound")
    data object CardiologistNotFound : IncloudSendReportError

    @Serializable
    @SerialName("CardiologistNotPartTelemedicineCenter")
    data object CardiologistNotPartTelemedicineCenter : IncloudSendReportError
}
