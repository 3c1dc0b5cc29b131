/*
 * Serializable request pairing string values to set with names to unset; skip_enrich_url defaults
 * to false when not given.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatPartialMessageUpdateRequest(
    val set: Map<String, String>,
    val unset: List<String>,
    val skip_enrich_url: Boolean = false
)
