/*
 * Sealed, serializable interface nesting two singleton errors about an organization's relation to
 * a telemedicine center; both objects implement IncloudSendReportError and carry their SerialName
 * as the polymorphic type tag.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse {

    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound : IncloudSendReportError

    @Serializable
    @SerialName("OrganizationNotPartTelemedicineCenter")
    data object OrganizationNotPartTelemedicineCenter : IncloudSendReportError
}
