/*
 * Holds one chat user record decoded by kotlinx.serialization, with snake_case property names
 * matching the JSON keys directly and timestamps kept as raw strings.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, properties without defaults are required: a missing mutes, teams,
 * display_name or email key fails decoding, even where the type is nullable.
 */
@Serializable
data class StreamChatFullUserResponse(
    val banned: Boolean,
    val blocked_user_ids: List<String>? = null,
    val channel_mutes: List<StreamChatChannelMute>? = null,
    val created_at: String,
    val devices: List<StreamChatDeviceResponse>? = null,
    val id: String,
    val image: String? = null,
    val invisible: Boolean = false,
    val language: String? = null,
    val last_active: String? = null,
    val mutes: List<StreamChatUserMuteResponse>,
    val online: Boolean,
    val privacy_settings: StreamChatPrivacySettingsDto? = null,
    val role: String,
    val shadow_banned: Boolean,
    val teams: List<String>,
    val total_unread_count: Int,
    val unread_channels: Int,
    val unread_count: Int,
    val unread_threads: Int,
    val updated_at: String,
    val display_name: String?,
    val email: String?
)
