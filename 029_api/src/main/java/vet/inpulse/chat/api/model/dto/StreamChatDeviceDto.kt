/*
 * Serializable device record with an id, a push provider and a provider name that may be null.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatDeviceDto(
    val id: String,
    val push_provider: String,
    val provider_name: String?
)
