/*
 * Holds one device record decoded from or encoded to JSON by kotlinx.serialization.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys, since no SerialName is used; disabled and disabled_reason may
 * be absent.
 */
@Serializable
data class StreamChatDeviceResponse(
    val created_at: String,
    val disabled: Boolean? = false,
    val disabled_reason: String? = null,
    val id: String,
    val push_provider: String,
    val push_provider_name: String?,
    val user_id: String,
    val voip: Boolean
)
