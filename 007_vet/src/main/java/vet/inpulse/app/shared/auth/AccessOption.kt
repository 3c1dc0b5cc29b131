/*
 * Serializable access choice: a named organization by id, or the single telemedicine center.
 */
package vet.inpulse.app.shared.auth

import kotlinx.serialization.Serializable

@Serializable
sealed interface AccessOption {
    @Serializable
    data class Organization(val id: String, val name: String) : AccessOption

    @Serializable
    data object TelemedicineCenter : AccessOption

}
