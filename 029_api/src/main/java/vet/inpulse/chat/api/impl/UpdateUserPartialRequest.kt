/*
 * Serializable partial update of one user by id, with optional set and unset field maps.
 */
package vet.inpulse.chat.api.impl

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserPartialRequest(
    val id: String,
    val set: Map<String, String>? = null,
    val unset: Map<String, String>? = null
)
