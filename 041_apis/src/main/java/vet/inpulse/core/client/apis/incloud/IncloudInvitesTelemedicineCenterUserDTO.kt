/*
 * Holds one serializable invitation of an email address to a telemedicine center, carrying the
 * center's id and name.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Because created defaults to null, kotlinx.serialization can decode input that leaves that field
 * out.
 */
@Serializable
data class IncloudInvitesTelemedicineCenterUserDTO @OptIn(ExperimentalUuidApi::class) constructor(
	val inviteId: Uuid,
	val invitedEmail: String,
	val telemedicineCenterId: Uuid,
	val telemedicineCenterName: String,
	val created: Long? = null
)
