/*
 * Lists the ways removing an invite from an organization can fail; kotlinx.serialization encodes
 * each stateless singleton under its SerialName tag.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveInviteFromOrganizationError {
    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound : RemoveInviteFromOrganizationError

    @Serializable
    @SerialName("InviteNotFound")
    data object InviteNotFound : RemoveInviteFromOrganizationError
}
