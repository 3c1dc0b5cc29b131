/*
 * Serializable pair of UUIDs identifying an organization and a group.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class LinkWithOtherTelemedicineCentralDTO(
    val organizationId: Uuid,
    val groupId: Uuid,
)
