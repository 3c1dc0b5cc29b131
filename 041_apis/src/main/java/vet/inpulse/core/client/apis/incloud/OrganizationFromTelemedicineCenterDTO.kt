/*
 * Serializable organization record; a missing imageUrl field decodes as null.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class OrganizationFromTelemedicineCenterDTO(
    val id: Uuid,
    val name: String,
    val imageUrl: String? = null
)
