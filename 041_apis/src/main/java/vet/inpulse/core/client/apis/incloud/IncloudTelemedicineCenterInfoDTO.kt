package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * A telemedicine center's details, including its registered legal name and document.
 */
@Serializable
data class IncloudTelemedicineCenterInfoDTO(
    val id: Uuid,
    val name: String,
    val imageUrl: String? = null,
    val hasPremiumPrivileges: Boolean = false,
    val legalName: String? = null,
    val document: String? = null,
)
