/*
 * Lists the ways removing a report email from an organization can fail. Each case is a data object
 * encoded by its SerialName tag, and because the interface is sealed, an exhaustive when must
 * handle all three.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveOrganizationReportEmailError {
    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound : RemoveOrganizationReportEmailError

    @Serializable
    @SerialName("InvalidEmail")
    data object InvalidEmail : RemoveOrganizationReportEmailError

    @Serializable
    @SerialName("EmailNotFound")
    data object EmailNotFound : RemoveOrganizationReportEmailError
}
