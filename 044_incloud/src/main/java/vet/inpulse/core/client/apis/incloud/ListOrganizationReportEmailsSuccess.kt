/*
 * Serializable payload that holds a plain list of email strings, which may be empty.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class ListOrganizationReportEmailsSuccess(
    val emails: List<String>,
)
