/*
 * Closed set of serializable error results for changing a user's permission within an
 * organization; each variant is a stateless singleton whose SerialName identifies it in the
 * polymorphic serialized form, so renaming a Kotlin object does not change the wire value.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EditUserPermissionInOrganizationError{
    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound: EditUserPermissionInOrganizationError

    @Serializable
    @SerialName("UserNotInOrganization")
    data object UserNotInOrganization: EditUserPermissionInOrganizationError

    @Serializable
    @SerialName("InvalidPermission")
    data object InvalidPermission: EditUserPermissionInOrganizationError

    @Serializable
    @SerialName("LastAdmin")
    data object LastAdmin: EditUserPermissionInOrganizationError
}
