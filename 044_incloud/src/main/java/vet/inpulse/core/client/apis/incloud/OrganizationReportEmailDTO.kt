/*
 * Serializable wrapper carrying a single email string, which must not be null.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationReportEmailDTO(
    val email: String,
)
