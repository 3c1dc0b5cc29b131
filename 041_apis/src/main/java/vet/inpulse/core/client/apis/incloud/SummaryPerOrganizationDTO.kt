/*
 * Serializable record holding one organization's name with three integer totals: reported,
 * canceled and waiting.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class SummaryPerOrganizationDTO(
    val organizationName: String,
    val totalReported: Int,
    val totalCanceled: Int,
    val totalWaiting: Int,
)
