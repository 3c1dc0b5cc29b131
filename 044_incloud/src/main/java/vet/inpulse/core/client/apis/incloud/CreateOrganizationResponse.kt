/*
 * Serializable success and error payload types for an organization-creation call.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CreateOrganizationResponse {
    @Serializable
    data class Success(val request: OrganizationCreateDTO)

    @Serializable
    sealed interface Error{
        /**
         * SerialName fixes the name that identifies this variant when it is serialized
         * polymorphically.
         */
        @Serializable
        @SerialName("DeviceNotValid")
        data object DeviceNotValid: Error
    }
}
