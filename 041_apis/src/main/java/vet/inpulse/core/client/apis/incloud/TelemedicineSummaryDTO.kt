/*
 * Serializable summary payload holding per-organization entries with the same three totals as the
 * review payload.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class TelemedicineSummaryDTO(
    val organizations: List<SummaryPerOrganizationDTO>,
    val totalReported: Int,
    val totalCanceled: Int,
    val totalWaiting: Int,
)
