/*
 * Serializable holder of a user's id, first and last name, document and phone number.
 */
package vet.inpulse.core.models.cloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
data class AuthUserInfo(
    @Serializable(UuidAsStringSerializer::class)
    val id: Uuid,
    val firstName: String,
    val lastName: String,
    val document: String,
    val phoneNumber: String,
)
