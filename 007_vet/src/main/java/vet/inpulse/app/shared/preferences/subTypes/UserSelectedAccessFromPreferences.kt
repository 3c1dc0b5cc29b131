/*
 * Models the user's selected access as either the telemedicine center or one organization
 * identified by its id; the SerialName values fix the type tags written by kotlinx.serialization.
 */
package vet.inpulse.app.shared.preferences.subTypes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface UserSelectedAccessFromPreferences {
    @Serializable
    @SerialName("TelemedicineCenter")
    data object TelemedicineCenter : UserSelectedAccessFromPreferences {
        override fun toString(): String = "TelemedicineCenter"
    }

    @Serializable
    @SerialName("Organization")
    data class Organization(val organizationId: String) : UserSelectedAccessFromPreferences
}
