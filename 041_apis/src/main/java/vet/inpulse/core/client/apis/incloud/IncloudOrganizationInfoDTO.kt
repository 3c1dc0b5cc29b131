package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * An organization's details; asaasOverdue is true while its billing account has overdue charges.
 */
@Serializable
data class IncloudOrganizationInfoDTO(
    val id: Uuid,
    val name: String,
    val imageUrl: String? = null,
    val legalName: String? = null,
    val document: String? = null,
    val asaasOverdue: Boolean = false,
)
