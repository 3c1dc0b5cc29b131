/*
 * Serializable organization member record: Uuid, name, email and permission level, converted by
 * kotlinx.serialization.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class IncloudOrganizationUserDTO(
    val userId: Uuid,
    val name: String,
    val email: String,
    val permission: OrganizationUserPermissionType
)
