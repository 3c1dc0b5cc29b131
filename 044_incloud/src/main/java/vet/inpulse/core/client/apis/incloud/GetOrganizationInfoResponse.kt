/*
 * Defines a serializable success payload carrying a single IncloudOrganizationInfoDTO under the
 * field name organization.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetOrganizationInfoResponse {
    @Serializable
    data class Success(
        val organization: IncloudOrganizationInfoDTO,
    )
}
