/*
 * Groups response shapes; Success wraps the organization-and-flag record as serializable payload.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

object CanLinkOrganizationToTelemedicineCentralResponse {

    @Serializable
    data class Success(val request: CanLinkOrganizationToTelemedicineCentralDTO)
}
