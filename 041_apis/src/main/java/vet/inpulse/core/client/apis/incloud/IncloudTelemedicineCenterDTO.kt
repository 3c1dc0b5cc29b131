/*
 * Serializable record of a telemedicine center: a UUID id, a name, an image URL that may be null,
 * and a premium-privileges flag.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because the Uuid type used for id is experimental.
 */
@OptIn(ExperimentalUuidApi::class)
@Serializable
data class IncloudTelemedicineCenterDTO(
    val id: Uuid,
    val name: String,
    val imageUrl: String?,
    val hasPremiumPrivileges: Boolean
)
