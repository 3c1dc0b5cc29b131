/*
 * Groups a serializable Success class that carries a list of organization DTOs.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetOrganizationsFromTelemedicineCenterResponse {
    @Serializable
    data class Success(val organizations: List<OrganizationFromTelemedicineCenterDTO>)
}
