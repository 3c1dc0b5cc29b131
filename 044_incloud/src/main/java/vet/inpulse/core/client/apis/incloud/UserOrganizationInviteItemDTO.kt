/*
 * Serializable record of one organization invite sent to an email address, where created may be
 * null and consumers must handle that.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class UserOrganizationInviteItemDTO(
    val inviteId: Uuid,
    val organizationId: Uuid,
    val organizationName: String,
    val invitedEmail: String,
    val created: Long?,
)
