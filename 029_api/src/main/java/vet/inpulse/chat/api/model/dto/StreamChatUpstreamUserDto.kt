/*
 * Holds one user record for kotlinx serialization, with snake_case property names used as the
 * field names.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Decoding sets invisible to false when it is missing, because it is the only field with a
 * default.
 */
@Serializable
data class StreamChatUpstreamUserDto(
    val id: String,
    val image: String,
    val invisible: Boolean = false,
    val language: String,
    val privacy_settings: StreamChatPrivacySettingsDto?,
    val role: String,
    val teams: List<String>,
    val display_name: String?,
    val email:String?,
)
