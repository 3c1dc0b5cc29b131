/*
 * Holds a user record decoded by kotlinx.serialization, with property names written exactly as the
 * snake_case JSON keys.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Only banned, id, online and role lack defaults, so decoding fails without them; other missing
 * keys become null, false, empty string or empty lists.
 */
@Serializable
data class StreamChatDownstreamUserDto(
    val banned: Boolean,
    val image: String? = null,
    val blocked_user_ids: List<String>? = null,
    val created_at: String? = null,
    val created_by: String? = null,
    val id: String,
    val invisible: Boolean = false,
    val language: String? = null,
    val last_active: String? = null,
    val email: String = "",
    val online: Boolean,
    val role: String,
    val teams: List<String> = emptyList(),
    val updated_at: String? = null,
    val read: List<StreamChatDownstreamUserReadDto> = emptyList(),
    val privacy_settings: StreamChatPrivacySettingsDto? = null,
    val display_name: String? = null,
)
