/*
 * Lists the ways removing a user from an organization can fail, each a stateless singleton
 * serialized under its SerialName tag.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveUserFromOrganizationError {
    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound : RemoveUserFromOrganizationError

    @Serializable
    @SerialName("UserNotInOrganization")
    data object UserNotInOrganization : RemoveUserFromOrganizationError

    /**
     * Cases are matched by these tag strings, not by the Kotlin names, so changing a tag breaks
     * decoding of data that carries the old one.
     */
    @Serializable
    @SerialName("LastAdmin")
    data object LastAdmin : RemoveUserFromOrganizationError
}
