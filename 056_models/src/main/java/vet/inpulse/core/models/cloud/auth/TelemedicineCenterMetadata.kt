/*
 * Membership metadata for a telemedicine center, kept as a sealed interface so the serializer
 * chooses the variant by its serial name.
 */
package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface TelemedicineCenterMetadata {
    val id: String
    val role: RoleInTelemedicineCenter
    val name: String

    /**
     * "V1" is the type tag written into encoded output, and decoding relies on it to select this
     * class.
     */
    @SerialName("V1")
    @Serializable
    data class V1(
        override val id: String,
        override val role: RoleInTelemedicineCenter,
        override val name: String,
    ) : TelemedicineCenterMetadata
}
